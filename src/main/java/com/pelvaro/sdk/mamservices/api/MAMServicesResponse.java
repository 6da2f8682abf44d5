/*
 * Carries the outcome of one enrolment-service call: a failure, fixed once by the constructor, or
 * result documents stored afterwards through the setters. The failure field is final, while every
 * document stays null until its setter runs. A reader therefore checks getMamServicesException
 * first and then reads the getter for the document it expects.
 */
package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;

/**
 * The answer of an enrolment-service call: the document it produced, or the failure.
 */
public class MAMServicesResponse
{
    /**
     * A plain holder with one public field, filled in by whoever builds the response.
     */
    public static class STATicketDoc
    {
        public String staTicket;
    }

    public static class AAACCookieDoc
    {
        public String aaacCookie;
    }

    /**
     * Null means success. The constructor turns every other failure into this one type.
     */
    private final MAMServicesException mamServicesException;
    /**
     * An untyped result for answers that fit none of the typed documents below, so readers must
     * cast it.
     */
    private Object dataObject;
    private EnrollmentConfig enrollmentConfig;
    private Policies policiesDoc;
    private ResourcesDoc resourcesDoc;
    private AccountsDoc accountsDoc;
    private STATicketDoc staTicketDoc;
    private AAACCookieDoc aaacCookieDoc;

    /**
     * @param exception the failure, or null for a successful answer
     */
    public MAMServicesResponse(Exception exception)
    {
        // A null or already typed exception is kept as it is. Any other exception, such as an
        // IOException, is wrapped with the original as its cause, so getMamServicesException
        // returns either null or this one type.
        if (exception == null || exception instanceof MAMServicesException)
        {
            mamServicesException = (MAMServicesException) exception;
        }
        else
        {
            mamServicesException = new MAMServicesException(exception);
        }
    }

    public MAMServicesException getMamServicesException()
    {
        return mamServicesException;
    }

    public Object getDataObject()
    {
        return dataObject;
    }

    public void setDataObject(Object dataObject)
    {
        this.dataObject = dataObject;
    }

    public EnrollmentConfig getEnrollmentConfig()
    {
        return enrollmentConfig;
    }

    public void setEnrollmentConfig(EnrollmentConfig enrollmentConfig)
    {
        this.enrollmentConfig = enrollmentConfig;
    }

    public Policies getPoliciesDoc()
    {
        return policiesDoc;
    }

    public void setPoliciesDoc(Policies policiesDoc)
    {
        this.policiesDoc = policiesDoc;
    }

    public ResourcesDoc getResourcesDoc()
    {
        return resourcesDoc;
    }

    public void setResourcesDoc(ResourcesDoc resourcesDoc)
    {
        this.resourcesDoc = resourcesDoc;
    }

    public AccountsDoc getAccountsDoc()
    {
        return accountsDoc;
    }

    public void setAccountsDoc(AccountsDoc accountsDoc)
    {
        this.accountsDoc = accountsDoc;
    }

    public STATicketDoc getSTATicketDoc()
    {
        return staTicketDoc;
    }

    public void setSTATicketDoc(STATicketDoc staTicketDoc)
    {
        this.staTicketDoc = staTicketDoc;
    }

    public AAACCookieDoc getAAACCookieDoc()
    {
        return aaacCookieDoc;
    }

    public void setAAACCookieDoc(AAACCookieDoc aaacCookieDoc)
    {
        this.aaacCookieDoc = aaacCookieDoc;
    }
}
