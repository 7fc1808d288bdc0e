package ru.oblavan.mizzle.data.api;

/** The access token and user id that the token endpoint hands out. */
public final class LoginResult {
    private final String accessToken;
    private final long userId;

    public LoginResult(String accessToken, long userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getUserId() {
        return userId;
    }
}
