package com.quanotro.ia.cipher;

import com.quanotro.common.security.Blowfish;
import com.quanotro.common.util.StringUtil;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Custom code to encrypt string variable. It will Blowfish encrypt the value
 * set to $STRING_TO_ENCRYPT$ InstallAnywhere variable, when it runs. It
 * requires a variable named $STRING_TO_ENCRYPT$ to be set before it runs
 * Otherwise uses 'null' as value
 */
public class Encryptor extends CustomCodeAction {

    /**
     * Loaded once when the class is initialized; if the bundle is missing, the class itself fails
     * to load.
     */
    static ResourceBundle resource = ResourceBundle.getBundle("resources/installprereqs");
    final static String KEY = "$STRING_TO_ENCRYPT$";
    static Logger logger = Logger.getLogger(Encryptor.class);

    /**
     * @see getInstallStatusMessage
     * @see com.zerog.ia.api.pub.CustomCodeAction#install(com.zerog.ia.api.pub.InstallerProxy)
     * @param ip
     *            , InstallerProxy object
     * @return void
     * @throws InstallException
     */
    @Override
    public void install(final InstallerProxy ip) throws InstallException {
        // The value is read and written back under the same variable, so after install
        // $STRING_TO_ENCRYPT$ holds the encrypted text, and running the action again encrypts that
        // text.
        String toEncrypt = (String) ip.getVariable(KEY);
        // Only whether the value is null is logged, never the value; an empty string logs false.
        logger.debug(String.format("Retrieved value to encrypt using %s, is value empty:%s ", KEY,
                null == toEncrypt));
        String encrypted = StringUtil.blowfishEncrypt(toEncrypt);
        ip.setVariable(KEY, encrypted);
    }

    /**
     * This is a place holder for the installer.
     * 
     * @see getUninstallStatusMessage
     * @see com.zerog.ia.api.pub.CustomCodeAction#uninstall(com.zerog.ia.api.pub.UninstallerProxy)
     * @param arg0
     *            , UninstallerProxy object
     * @return void
     * @throws InstallException
     */
    public void uninstall(final UninstallerProxy arg0) throws InstallException {
    }

    /**
     * @see com.zerog.ia.api.pub.CustomCodeAction#getInstallStatusMessage()
     * @return String, message indicating the result of the install action.
     */
    public String getInstallStatusMessage() {
        // A key missing from the bundle throws MissingResourceException here.
        return resource.getString("encryptor.install.message");
    }

    /**
     * @see com.zerog.ia.api.pub.CustomCodeAction#getUninstallStatusMessage()
     * @return String, message indicating the result of the uninstall action.
     */
    public String getUninstallStatusMessage() {
        return resource.getString("encryptor.uninstall.message");
    }

    /**
     * Decrypts a Blowfish encrypted string and prints the result.
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Standalone helper that the installer actions never call: decrypts this literal with a
        // fixed key and prints the result to standard output.
        String s = "EF7E4CD44F2F58CE";
        Blowfish blowfish = new Blowfish("<BLOWFISH_KEY_PLACEHOLDER>\0");
        String decrypted = blowfish.decrypt(s);
        System.out.println(decrypted);
    }

}
