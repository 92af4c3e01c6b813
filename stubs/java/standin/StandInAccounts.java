// Stand-in account book for the sign-in stand-ins (Facebook, Sina Weibo, Tencent): reads stand-in-accounts.properties from the class path.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class StandInAccounts {
    private static final String RESOURCE = "/stand-in-accounts.properties";
    private static Properties properties;

    private StandInAccounts() {
    }

    /**
     * The value of a key such as "facebook.id", or null when the file has no such key.
     */
    public static synchronized String get(String key) {
        if (properties == null) {
            Properties loaded = new Properties();
            InputStream in = StandInAccounts.class.getResourceAsStream(RESOURCE);
            if (in != null) {
                try {
                    try {
                        loaded.load(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + RESOURCE, e);
                }
            }
            properties = loaded;
        }
        return properties.getProperty(key);
    }
}
