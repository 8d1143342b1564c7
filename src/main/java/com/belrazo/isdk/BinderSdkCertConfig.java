/*
 * Certificate settings kept in BinderSdkConfig.certConfig, holding one public flag, ignorBadCert.
 */
package com.belrazo.isdk;

public class BinderSdkCertConfig {
    public boolean ignorBadCert;
}
