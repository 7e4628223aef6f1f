/*
 * Settings of the privacy-policy page that the consent dialog links to. The page is
 * PrivacyUrl + CompanyName + "/privacy.html?email=" + CompanyEmail.
 */
package com.game.iesdk;

public class Constant {
    public static final String PrivacyUrl = "https://www.example.com/";
    public static final String CompanyName = "company";
    public static final String CompanyEmail = "privacy@example.com";
}
