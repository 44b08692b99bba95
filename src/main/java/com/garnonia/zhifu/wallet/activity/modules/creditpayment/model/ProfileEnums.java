package com.garnonia.zhifu.wallet.activity.modules.creditpayment.model;

public class ProfileEnums {

	/**
	 * getCode is the stored code. fromIndex and toIndex work with the list position from 0 to 9,
	 * not with that code.
	 */
	public enum EducationLevel {
		
		POSTDOCTOR(10),
		DOCTOR(20),
		MASTER(30),
		BACHELOR(40),
		COMMUNITY_COLLEGE(50),
		SECONDARY_TECHNICAL(60),
		HIGHSCHOOL(70),
		MIDDLESCHOOL(80),
		PRIMARYSCHOOL(90),
		OTHERS(99);
		
		private int code;
		
		public int getCode() {
			return code;
		}
		
		EducationLevel(int value)
		{
			code = value;
		}
		
		/**
		 * Maps a position, not a code. For example, fromIndex(3) is BACHELOR, whose code is 40. Any
		 * value outside 0 to 9 gives null.
		 */
		public static EducationLevel fromIndex(int index) {
			EducationLevel level = null;
			switch(index)
			{
				case 0:
					level = EducationLevel.POSTDOCTOR;
					break;
				case 1:
					level = EducationLevel.DOCTOR;
					break;
				case 2:
					level = EducationLevel.MASTER;
					break;
				case 3:
					level = EducationLevel.BACHELOR;
					break;
				case 4:
					level = EducationLevel.COMMUNITY_COLLEGE;
					break;
				case 5:
					level = EducationLevel.SECONDARY_TECHNICAL;
					break;
				case 6:
					level = EducationLevel.HIGHSCHOOL;
					break;
				case 7:
					level = EducationLevel.MIDDLESCHOOL;
					break;
				case 8:
					level = EducationLevel.PRIMARYSCHOOL;
					break;
				case 9:
					level = EducationLevel.OTHERS;
					break;
			}
			
			return level;
		}	
		
		/**
		 * Inverse of fromIndex, e.g. BACHELOR gives 3. Every current constant has a case, so -1 is
		 * not returned.
		 */
		public int toIndex()
		{
			int index = -1;
			switch(this)
			{
			case POSTDOCTOR:
				index = 0;
				break;
			case DOCTOR:
				index = 1;
				break;
			case MASTER:
				index = 2;
				break;
			case BACHELOR:
				index = 3;
				break;
			case COMMUNITY_COLLEGE:
				index = 4;
				break;
			case SECONDARY_TECHNICAL:
				index = 5;
				break;
			case HIGHSCHOOL:
				index = 6;
				break;
			case MIDDLESCHOOL:
				index = 7;
				break;
			case PRIMARYSCHOOL:
				index = 8;
				break;
			case OTHERS:
				index = 9;
				break;
			}
			
			return index;
		}
	}
	
	public enum MaritalStatus {
		
		UNMARRIAGE(10),
		MARRIAGE(20),
		FIRSTMARRIAGE(21),
		REMARRIAGE(22),
		RESUMEMARRIAGE(23),
		WIDOWED(30),
		DIVORCED(40),
		UNSPECIFIED(90);
		
		private int code;
		
		public int getCode() {
			return code;
		}
		
		MaritalStatus(int value)
		{
			code = value;
		}
		
		/**
		 * Also maps a position from 0 to 7, not a code. For example, 5 gives WIDOWED, whose code
		 * is 30. Other values give null.
		 */
		public static ProfileEnums.MaritalStatus fromIndex(int index)
		{
			MaritalStatus marriageStatus = null;
			switch (index)
			{
			case 0:
				marriageStatus = MaritalStatus.UNMARRIAGE;
				break;
			case 1:
				marriageStatus = MaritalStatus.MARRIAGE;
				break;
			case 2:
				marriageStatus = MaritalStatus.FIRSTMARRIAGE;
				break;
			case 3:
				marriageStatus = MaritalStatus.REMARRIAGE;
				break;
			case 4:
				marriageStatus = MaritalStatus.RESUMEMARRIAGE;
				break;
			case 5:
				marriageStatus = MaritalStatus.WIDOWED;
				break;
			case 6:
				marriageStatus = MaritalStatus.DIVORCED;
				break;
			case 7:
				marriageStatus = MaritalStatus.UNSPECIFIED;
				break;
			}
			return marriageStatus;
		}
	}
	
	/**
	 * This enum has no fromIndex. Its codes run 0 to 4, then 9 for OTHERS.
	 */
	public enum ContactRelation {
		
		NO(0),
		RELATIVE(1),
		CLASSMATE(2),
		COLLEAGUE(3),
		CLIENT(4),
		OTHERS(9);
		
		private int code;
		
		public int getCode() {
			return code;
		}
		
		ContactRelation(int value)
		{
			code = value;
		}

	}	
}
