package com.callebex.sdk.service.api.enumerator;

/**
 * The possible Keycore API URLs
 */
public enum Url
{
    // urls
    LOCALHOST("http://192.168.0.163:8081/keycore-web/rest/sdk/v3/"),
    /**
     * Each constant holds the base URL of one backend environment; all end in "/rest/sdk/v3/".
     */
    PRODUCTION("https://api.sdk-backend.example/rest/sdk/v3/"),
    QA("https://qa-api.sdk-backend.example/rest/sdk/v3/"),
    VA("https://va-api.sdk-backend.example/rest/sdk/v3/"),
    SANDBOX("https://sandbox-api.sdk-backend.example/rest/sdk/v3/");

    // the URL
    private String url;

    /**
     * Default constructor
     * @param url the URL
     */
    Url(String url)
    {
        // Stored as given; callers append endpoint paths after the trailing slash.
        this.url = url;
    }

    public String getUrl()
    {
        // The setting "callebex.sdk.url" points every environment at a key server on this machine.
        return System.getProperty("callebex.sdk.url", this.url);
    }
}
