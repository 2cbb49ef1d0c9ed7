package org.ixbetec.cargo.runconfig.command;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ParametersHolder {
    /**
     * The parameters as written, quotes kept, joined by spaces.
     */
    @NotNull
    String printParameters();

    /**
     * The parameters unquoted, one element per token.
     */
    @NotNull
    List<String> getParameters();
}
