/*
 * Reply from createAppUser, which carries only a status string.
 */
package com.valtalio.systemmnet.mcpointcard;

public class CreateUserResultModel {
    public String status;
}
