package com.valtalio.systemmnet.mcpointcard;

/**
 * Body and reply of the token request: grant_type, username and password go out; token_type,
 * expires_in, access_token and refresh_token come back.
 */
public class AuthModel {
    public String grant_type;
    public String username;
    public String password;

    // 戻り値 のパラメータ
    public String token_type;
    public Long expires_in;
    public String access_token;
    public String refresh_token;

    public AuthModel(String username, String password)
    {
        // The token request always uses the password grant; the reply fields stay null until the
        // server's answer fills them.
        this.grant_type = "password";
        this.username = username;
        this.password = password;
    }
}
