package com.elvalio.common.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

// Client Account ID, Customer Name, Designation, Role ID, Company Name, Phone, Fax, Email, ZIP, State, Country ID,
//      - Payment Type, Address, Reference, Reference Form No, VAT Reg No, Mobile No, Max Client Limit,
//      - Password Change Option, Max Allowed Balance Limit, Disable Rate Plan Creation, OTP Generation Type, OTP Serial,
//      - Call Shop Status, Alert At Balance, Client Type Permission, Invoice Due Date, Client Commission, Reve Secure User ID,
//      - Verification Status, MRC, Last Modification Time, Billing Name, Billing Designation, Billing Email, Billing Phone,
//      - Billing Fax, Billing Address

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ClientDetailsDTO {
    /**
     * Lombok equals and hashCode cover every field, so changing any field of an instance held in a
     * HashSet or used as a HashMap key changes its hash.
     */
    private long clientAccountID;
    private String customerName;
    private String designation;
    /**
     * Primitive fields like this start at zero, so an unset value reads the same as a real zero.
     */
    private int roleID;
    private String companyName;
    private String phone;
    private String fax;
    private String email;
    private String zip;
    private String state;
    private int countryID;

    private String billingName;
    private String billingDesignation;
    private String billingEmail;
    private String billingPhone;
    private String billingFax;
    private int paymentType;
    private String address;
    private String billingAddress;
    private String reference;
    private String referenceFormNo;
    private String vatRegNo;
    private String mobileNo;
    private int maxClientLimit;
    private int passwordChangeOption;
    /**
     * Amounts are doubles, and Lombok equals compares them with Double.compare, so 0.0 and -0.0
     * count as different.
     */
    private double maxAllowedBalanceLimit;
    private int disableRatePlanCreation;
    private int otpGenerationType;
    private String otpSerial;
    private int callShopStatus;
    private double alertAtBalance;
    private int clientTypePermission;
    private int invoiceDueDate;
    private double clientCommission;
    private String reveSecureUserID;
    private int verificationStatus;
    private double mrc;
    private long lastModificationTime;
}
