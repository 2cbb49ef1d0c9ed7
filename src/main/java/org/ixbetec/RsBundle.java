/*
 * Resolves message keys against the messages.fleet.RustBundle resource bundle, loaded once, by
 * passing key and parameters to BundleHelper.message, reachable through the INSTANCE singleton or
 * statically.
 */
package org.ixbetec;

import fleet.com.intellij.AbstractBundle;
import fleet.com.intellij.util.BundleHelper;

import java.util.ResourceBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class RsBundle extends AbstractBundle {
    private RsBundle() {}

    public static RsBundle INSTANCE = new RsBundle();

    public static final String BUNDLE = "messages.fleet.RustBundle";

    /**
     * Loaded during class initialization, so a missing bundle throws MissingResourceException
     * there.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE);

    @NotNull
    @Nls
    public String getMessage(@NotNull String key, Object @NotNull ... params) {
        return BundleHelper.message(RESOURCE_BUNDLE, key, params);
    }

    /**
     * Does the same lookup as getMessage without needing INSTANCE.
     */
    public static String message(@NotNull String key, Object @NotNull ... params) {
        return BundleHelper.message(RESOURCE_BUNDLE, key, params);
    }
}
