/*
 * Holds the user data returned by the getUser call behind read-only accessors. It also holds the
 * two request flags set by the constructor, which no accessor returns.
 */
package com.valtalio.systemmnet.mcpointcard;

public class UserModel {
    private Integer starttouseapp;
    private Integer forcerefresh;
    // 戻り値 のパラメータ
    private Integer errcode;
    private String errmsg;
    private String appcardnumber;
    private String number;
    private String appcardexpiretime;
    private String appcardstarted_at;
    private String phone;
    private Integer phonestatus;

    public UserModel(Integer starttouseapp, Integer forcerefresh)
    {
        this.starttouseapp = starttouseapp;
        this.forcerefresh = forcerefresh;
    }

    /**
     * This is null when the response lacks errcode; ReqeustServer treats that the same as a
     * nonzero code.
     */
    public Integer errcode()
    {
        return errcode;
    }

    public String errmsg()
    {
        return errmsg;
    }
    /**
     * A null or empty value makes ReqeustServer report status 2 instead of 3.
     */
    public String appcardstarted_at() { return appcardstarted_at; }

    public String appcardnumber()
    {
        return appcardnumber;
    }
    public String number()
    {
        return number;
    }
    public String appcardexpiretime()
    {
        return appcardexpiretime;
    }
    public String phone()
    {
        return phone;
    }
    public Integer phonestatus()
    {
        return phonestatus;
    }
}
