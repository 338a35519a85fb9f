/*
 * Carries client search filters and paging inputs; the boxed filter fields may be null, while both
 * paging fields are annotated non-null.
 */
package com.elvalio.common.dto;

import javax.annotation.Nonnull;

public class ClientSearchForm {
    private String customerID;
    private String gatewayIpAddr;

    public Integer customerType;
    public Integer ratePlanID;
    public Boolean isDeleted;

    @Nonnull
    public Integer expectedPageNo;

    @Nonnull
    public Integer recordPerPage;
}
