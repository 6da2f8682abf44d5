package com.pelvaro.sdk.appcore.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Where and how to sign on to a gateway: its base URL, the auth domain and the bearer token.
 */
@Getter
@Setter
public class AuthConfig
{
    private String baseUrl;
    private String domain;
    private String token;
}
