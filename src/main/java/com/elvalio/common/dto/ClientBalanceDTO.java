/*
 * Mutable holder of an account's numeric balance and billing values; Lombok @Data generates its
 * getters, setters, equals, hashCode and toString.
 */
package com.elvalio.common.dto;

import lombok.Data;

@Data
public class ClientBalanceDTO {
    private long accountID;
    private double creditLimit;
    private double balance;
    private double totalCredit;
    private double packageBalance;
    private double billAfterLastRecharge;
    private int billedDurationAfterLastRecharge;
    private double balanceToDeduct;
    private double thresholdAmount;
    private String lastModificationTime;
}
