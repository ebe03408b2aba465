// Stand-in for the sign-in SDK's access token: the token text and the account the login returned.
package com.facebook;

public final class AccessToken {

    private final String token;
    private final String userId;
    private final String name;
    private final String email;
    private final String gender;
    private final String birthday;

    public AccessToken(String token, String userId, String name, String email, String gender, String birthday) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.gender = gender;
        this.birthday = birthday;
    }

    public String getUserId() {
        return userId;
    }

    String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }

    String getGender() {
        return gender;
    }

    String getBirthday() {
        return birthday;
    }

    /** The app stores and sends String.valueOf(token) as the token text. */
    @Override
    public String toString() {
        return token;
    }
}
