package com.fenrotia.content.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrotia.tools.FileUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

/**
 * Context of the app (application parameters)
 *
 */
public class CloudContext {
    /**
     * Name of the preferences file that holds every setting below.
     */
    public static final String PREFS_NAME = "CloudSession";

    private static final SecureRandom RANDOM = new SecureRandom();

    private String authToken = "";

    private long totalSpaceUsed = 0;

    SharedPreferences settings;

    /**
     * Init the settings
     *
     * @param context the context
     */
    public CloudContext(Context context)
    {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets the sort.
     *
     * @param index the new sort
     */
    public void setSort(int index)
    {
        // commit() writes synchronously, so the caller blocks until the value is stored.
        settings.edit().putInt("sort", index).commit();
    }

    /**
     * Gets the sort.
     *
     * @return the sort
     */
    public int getSort()
    {
        // The sort index is 0 until one is saved.
        return settings.getInt("sort", 0);
    }

    /**
     * Gets the total space used.
     *
     * @return the total space used
     */
    public String getTotalSpaceUsed()
    {
        return FileUtils.getReadableFileSize(totalSpaceUsed);
    }

    /**
     * Sets the total space used.
     *
     * @param totalSpaceUsed the new total space used
     */
    public void setTotalSpaceUsed(long totalSpaceUsed)
    {
        this.totalSpaceUsed = totalSpaceUsed;
    }

    /**
     * Gets the url.
     *
     * @return the url
     */
    public String getUrl()
    {
        // Until a URL is saved, only the scheme prefix is returned.
        return settings.getString("url", "https://");
    }

    /**
     * Sets the url.
     *
     * @param url the new url
     */
    public void setUrl(String url)
    {
        settings.edit().putString("url", url).commit();
    }

    /**
     * Gets the password.
     *
     * @return the password
     */
    public String getPassword()
    {
        return settings.getString("password", "");
    }

    /**
     * Sets the password.
     *
     * @param password the new password
     */
    public void setPassword(String password)
    {
        settings.edit().putString("password", password).commit();
        authToken = "";
    }

    /**
     * Gets the username.
     *
     * @return the username
     */
    public String getUsername()
    {
        return settings.getString("username", "");
    }

    /**
     * Sets the username.
     *
     * @param username the new username
     */
    public void setUsername(String username)
    {
        settings.edit().putString("username", username).commit();
        authToken = "";
    }

    /**
     * Gets the gallery.
     *
     * @return the gallery
     */
    public String getGallery()
    {
        return settings.getString("gallery", "");
    }

    /**
     * Sets the gallery.
     *
     * @param gallery the new gallery
     */
    public void setGallery(String gallery)
    {
        settings.edit().putString("gallery", gallery).commit();
    }

    /**
     * Gets the remote folder.
     *
     * @return the remote folder
     */
    public String getRemoteFolder()
    {
        return settings.getString("remotefolder", "");
    }

    /**
     * Sets the remote folder.
     *
     * @param folder the new remote folder
     */
    public void setRemoteFolder(String folder)
    {
        settings.edit().putString("remotefolder", folder).commit();
    }

    /**
     * Gets the wifi only.
     *
     * @return the wifi only
     */
    public String getWifiOnly()
    {
        return settings.getString("wifi", "");
    }

    /**
     * Sets the wifi only.
     *
     * @param wifi the new wifi only
     */
    public void setWifiOnly(String wifi)
    {
        settings.edit().putString("wifi", wifi).commit();
    }

    /**
     * Gets the auth token.
     *
     * @return the auth token
     */
    public String getAuthToken()
    {
        // Built once and cached for this instance until the username or password is set. Later
        // calls return the same token, with the same nonce and Created value.
        if (authToken.equals(""))
        {
            // A random double scaled into [0, 987654321), as decimal text that may use exponent
            // form, e.g. "1.2345678E8".
            String nonce = String.valueOf(RANDOM.nextDouble() * 987654321);
            String date = new Date().toString();
            // The digest covers nonce, date text and password in that order. The input is never
            // empty because the date text never is, so the empty-input null does not apply here.
            String digest = getHashFromString(nonce + date + getPassword());

            authToken = "UsernameToken Username=\"" + getUsername()
                    + "\", PasswordDigest=\"" + digest + "\", Nonce=\"" + nonce +
                    "\", Created=\"" + date + "\"";
        }

        return authToken;
    }

    /**
     * SHA1 hash of the string as lowercase hex, or null for an empty input or on error.
     */
    final public String getHashFromString(String s)
    {
        if (s == null || s.length() == 0)
            return null;

        try
        {
            MessageDigest myEngine;
            myEngine = MessageDigest.getInstance("SHA1");
            // ISO-8859-1 gives one byte per char, so s.length() equals the byte count; characters
            // outside it are encoded as '?'.
            myEngine.update(s.getBytes("iso-8859-1"), 0, s.length());
            // A 20-byte SHA1 digest becomes 40 hex characters.
            return convertToHex(myEngine.digest());
        } catch (Exception e)
        {
            return null;
        }
    }

    final private String convertToHex(byte[] data)
    {
        if (data == null || data.length == 0)
            return null;

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            // The unsigned shift plus the mask keeps negative bytes in 0–15. The high nibble comes
            // first, so byte 0xA5 gives "a" then "5".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            // The post-increment test lets the loop body run exactly twice per byte.
            int two_halfs = 0;
            do
            {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
}
