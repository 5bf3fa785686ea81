/*
 * Balance reply filled by Gson; HomeActivity treats a nonzero errcode as an error.
 */
package com.valtalio.systemmnet.mcpointcard;

public class CheckBalanceResultModel {
    public Integer commonpoint;
    public Integer errcode;
    public String errmsg;
    public Integer grouppoint;
    public Integer shoppoint;
}
