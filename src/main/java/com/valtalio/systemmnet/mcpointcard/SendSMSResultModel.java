/*
 * Response body of the SMS send request; errcode 0 counts as success.
 */
package com.valtalio.systemmnet.mcpointcard;

// SMS送信結果
public class SendSMSResultModel {
    public Integer errcode;
    public String errmsg;
}
