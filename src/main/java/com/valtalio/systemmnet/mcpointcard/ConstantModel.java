/*
 * Constant lists from constantList, as maps and string arrays filled by Gson.
 */
package com.valtalio.systemmnet.mcpointcard;

import java.util.Map;

public class ConstantModel {
    public Map<String, String> loclist;
    public Map<String, String> preflist;
    public String[] sexlist;
    public String[] yearlist;
}
