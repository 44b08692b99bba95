/*
 * Pairs a DAO name with a table name through plain getters and setters; both fields start null.
 */
package com.garnonia.zhifu.wallet.activity.bean;

public class DaoTableInfo {

    String daoName;
    String tableName;

    public String getDaoName() {
        return daoName;
    }

    public void setDaoName(String daoName) {
        this.daoName = daoName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

}
