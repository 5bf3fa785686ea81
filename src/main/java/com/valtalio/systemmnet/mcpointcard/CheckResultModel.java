/*
 * Email check reply; EmailActivity continues only when code is "ok".
 */
package com.valtalio.systemmnet.mcpointcard;

public class CheckResultModel{
    public String code;
    public String msg;
    public String email;

}
