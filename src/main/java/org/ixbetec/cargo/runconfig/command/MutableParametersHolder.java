package org.ixbetec.cargo.runconfig.command;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface MutableParametersHolder extends ParametersHolder {
    /**
     * The values of every parameter named {@code name}, or null when there is none.
     */
    List<String> get(@NotNull String name);

    void set(@NotNull String name, @NotNull List<String> values);

    void remove(@NotNull String name);
}
