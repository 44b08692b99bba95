/*
 * Builds the child payload of an XMPP IQ stanza for video-talk signalling, as a query element in
 * the paic:iq:videotalk namespace. Callers pick an action type through a constructor or a setter,
 * and attach the matching item object. getChildElementXML then writes the action name and the XML
 * of the item that goes with that action. The nested item classes hold the per-action fields, and
 * all but AssignItem render their own fragment.
 */
package org.jivesoftware.smack.packet;

public class VideoTalkIQ extends IQ {
    /**
     * Defaults to notype, so an IQ built with the no-arg constructor still renders a query holding
     * only the action element.
     */
    ActionType actionType = ActionType.notype;
    /**
     * Fixed value written into the usertype element by AskItem and AgreeItem.
     */
    final static String USERTYPE = "pay";
    private AskItem askItem;
    private AssignItem assignItem;
    private AgreeItem agreeItem;
    private ByeItem byeItem;
    private HeartBeatItem hbItem;
    public VideoTalkIQ(){

    }
    public VideoTalkIQ(ActionType type){
          actionType = type;
    }

    public void setActionType(ActionType action) {
        this.actionType = action;

    }
    /**
     * Uses Enum.valueOf, so the string must match a constant name exactly, case included
     * ("heartbeat" works, "HEARTBEAT" does not). Any other value, or null, throws instead of
     * leaving the current action in place.
     */
    public void setActionType(String action){
        this.actionType = ActionType.valueOf(action);

    }
    public ActionType getActionType(){
        return actionType;
    }

    public void setAskItem(AskItem askItem){
        this.askItem = askItem;
    }
    public void setAssignItem(AssignItem assignItem){
        this.assignItem = assignItem;
    }

    public void setAgreeItem(AgreeItem agreeItem){
        this.agreeItem = agreeItem;
    }
    public void setByeItem(ByeItem byeItem){
        this.byeItem = byeItem;
    }
    public AskItem getAskItem() {
        return askItem;
    }
    public AgreeItem getAgreeItem(){
        return agreeItem;
    }

    public AssignItem getAssignItem() {
        return this.assignItem;
    }
    public ByeItem getByeItem(){
        return this.byeItem;
    }
    /**
     * hbItem has no getter here; it is read only when getChildElementXML renders a heartbeat.
     */
    public void setHbItem(HeartBeatItem hbItem){
        this.hbItem = hbItem;
    }
    /**
     * For example, with action ask and AskItem("video") the result is <query
     * xmlns="paic:iq:videotalk"><action>ask</action><type>video</type><usertype>pay</usertype></query>.
     */
    public String getChildElementXML(){
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"paic:iq:videotalk\">")
                .append("<action>").append(actionType.name()).append("</action>");
        // Only the item that matches the current action is appended, so an item set for another
        // action is left out. If the matching item is null, only the action element is written.
        // The actions deny, intalkingdeny, assign, ready and notype have no case, so they never
        // emit an item.
        switch (actionType){
            case ask:
                if(askItem != null){
                    sb.append(askItem.toXml());
                }
                break;
            case agree:
                if(agreeItem != null){
                    sb.append(agreeItem.toXml());
                }
                break;
            case bye:
                if(byeItem != null){
                    sb.append(byeItem.toXml());
                }
                break;
            case heartbeat:
                if(hbItem != null){
                    sb.append(hbItem.toXml());
                }
        }

        sb.append("</query>");
        return sb.toString();
    }

    /**
     * Constant names are written verbatim as the action text and parsed back by
     * setActionType(String), so renaming a constant changes the value sent on the wire.
     */
    public static enum ActionType {
        ask,
        deny,
        intalkingdeny,
        agree,
        assign,
        ready,
        bye,
        heartbeat,
        notype
    }
    /**
     * Payload for the ask action: the requested type, followed by the fixed user type.
     */
    public static class AskItem{
        String askType;
        public AskItem(String type){
            this.askType = type;
        }
        public String getAskType() {
            return askType;
        }
        String toXml(){
            StringBuilder sb = new StringBuilder();
            sb.append("<type>").append(askType).append("</type>")
                    .append("<usertype>").append(USERTYPE).append("</usertype>");
            return sb.toString();
        }
    }
    /**
     * Payload for the agree action: the fixed user type, then the peer given as a JID to the
     * constructor.
     */
    public static class AgreeItem{
        String oppositeUser;
        public AgreeItem(String toJid){oppositeUser = toJid;}
        public String getOppositeUser(){return oppositeUser;}
        String toXml(){
            StringBuilder sb = new StringBuilder();
            sb.append("<usertype>").append(USERTYPE).append("</usertype>")
                    .append("<oppositeuser>").append(oppositeUser).append("</oppositeuser>");
            return sb.toString();
        }
    }
    public static class ByeItem{
        String session;
        String oppositeUser;
        public ByeItem(String session, String toJid){
            this.session = session;
            this.oppositeUser = toJid;
        }
        public String getSession(){return session;}
        public String getOppositeUser() {return oppositeUser;}
        String toXml(){
            StringBuilder sb = new StringBuilder();
            // A null session is written as an empty session element rather than the text null.
            sb.append("<session>").append(session == null?"":session).append("</session>")
                    .append("<oppositeuser>").append(oppositeUser).append("</oppositeuser>");
            return sb.toString();
        }
    }

    /**
     * Holder for call setup details such as the SIP account, proxy, transport, rate and session.
     * It has no toXml, so getChildElementXML never writes these fields; they are only set and read
     * through the accessors below.
     */
    public static class AssignItem{
        String oppositeuser;
        String serverType;
        String proxyServer;
        String transport ;
        String sipNumber;
        String authorizationName;
        String password;
        String domain;
        String callRate;
        String session;
        String oppositeSip;
        public AssignItem(){}
        public void setProxyServer(String proxyServer){
            this.proxyServer = proxyServer;
        }

        public void setTransport(String transport){
            this.transport = transport;
        }
        public void setServerType(String serverType){
            this.serverType = serverType;
        }
        public void setSipNumber(String sipNumber){
            this.sipNumber = sipNumber;
        }
        public void setAuthorizationName(String authorizationName){
            this.authorizationName = authorizationName;
        }
        public void setPassword(String password){
            this.password = password;
        }
        public void setDomain(String domain){
            this.domain = domain;
        }
        public void setCallRate(String callRate){
            this.callRate = callRate;
        }
        public void setSession(String session){
            this.session = session;
        }
        public void setOppositeSip(String oppositeSip){
            this.oppositeSip = oppositeSip;
        }
        public String getProxyServer(){return proxyServer;}
        public String getTransport(){return transport;}
        public String getServerType(){return serverType;}
        public String getSipNumber(){return sipNumber;}
        public String getAuthorizationName(){return authorizationName;}
        public String getPassword(){return password;}
        public String getDomain(){return domain;}
        public String getCallRate(){return callRate;}
        public String getSession(){return session;}
        public String getOppositeSip(){return oppositeSip;}
        public String getOppositeuser() {
            return oppositeuser;
        }

        public void setOppositeuser(String oppositeuser) {
            this.oppositeuser = oppositeuser;
        }
    }

    /**
     * Payload for the heartbeat action: only the session identifier, wrapped in a session element.
     */
    public static class HeartBeatItem{
        String session;
        public HeartBeatItem(String session){this.session = session;}
        public String getSession(){return session;}
        String toXml(){
            return "<session>"+session+"</session>";
        }
    }

}
