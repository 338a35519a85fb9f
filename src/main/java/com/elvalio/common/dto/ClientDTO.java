/*
 * Mutable client account record whose accessors, equals, hashCode and toString come from Lombok
 * @Data; it does not implement BaseDTO, so it has no toJSON.
 */
package com.elvalio.common.dto;

import lombok.Data;

@Data
public class ClientDTO {
	/**
	 * Named values for customerType; nothing here restricts that long field to them.
	 */
	public static final long CUSTOMER_TYPE_ORIGINATING = 0;
	public static final long CUSTOMER_TYPE_BOTH = 1;

	private int deleted;
	private long accountID;
	private long customerType;
	private String customerID;
	private long parentAccountID;
	private String billingPassword;
	private int status;
	private int maxCalls;
	private long ratePlanID;
	private long terRatePlan;
	private String ivrCurrencyAndLanguage;
	private String authenticationType;
	private int videoStatus;
	private String lastModificationTime;
	private int disableChildIVR;
	private int topUpRatePlan;
	private boolean proxyMedia;
	private int resPartitionID;
	private String resellerType;
	private int mtRatePlanID;
}
