/*
 * Declares a fixed set of icon constants for Cargo, Rust file, build-target and code-structure
 * node icons, grouped into the top-level class and the nested Expui, Expui.Nodes and Nodes
 * classes. Every constant is filled in once during class initialization by the single private load
 * helper. The helper hands the SVG resource path, an integer cache key and a flags value to the
 * platform IconManager, together with this class's class loader. Each group sets its paths under
 * its own directory prefix and keeps its own field list, so same-named icons in different groups
 * are separate constants that load separate files.
 */
package com.intellij.rustrover.common.icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Acts only as a holder of static constants and has no instance state. All 23 top-level fields are
 * initialized in textual order the first time the class is initialized, so every one of them
 * triggers a load call at that moment.
 */
public final class RustroverCommonIcons {
    /**
     * The cache key and flags are passed through unchanged to IconManager; this class never reads
     * them. Top-level entries use flags 0, 1 or 2 per icon, so copy both numbers as they stand
     * when moving or renaming an entry.
     */
    @NotNull
    public static final Icon Cargo = load("icons/cargo.svg", 896580129, 2);

    @NotNull
    public static final Icon CargoGenerate = load("icons/cargoGenerate.svg", 1624059827, 0);

    @NotNull
    public static final Icon CargoLock = load("icons/cargoLock.svg", -733098104, 0);

    @NotNull
    public static final Icon ExternalLinter = load("icons/externalLinter.svg", -1468021829, 2);

    @NotNull
    public static final Icon Gear = load("icons/gear.svg", 223586840, 2);

    /**
     * Gear and GearOff exist only at this level; Expui has no fields of those names, so code that
     * picks between the two groups by name must handle their absence.
     */
    @NotNull
    public static final Icon GearOff = load("icons/gearOff.svg", 2094728535, 2);

    @NotNull
    public static final Icon Rust = load("icons/rust.svg", 1746779179, 2);

    @NotNull
    public static final Icon RustBuild = load("icons/rustBuild.svg", 2107466956, 0);

    @NotNull
    public static final Icon RustDocs = load("icons/rustDocs.svg", -2136990846, 2);

    @NotNull
    public static final Icon RustFile = load("icons/rustFile.svg", 173531051, 0);

    /**
     * RustMain and RustMod likewise have no counterpart in Expui.
     */
    @NotNull
    public static final Icon RustMain = load("icons/rustMain.svg", -968367346, 0);

    @NotNull
    public static final Icon RustMod = load("icons/rustMod.svg", -1882958138, 0);

    @NotNull
    public static final Icon RustReload = load("icons/rustReload.svg", -1959060539, 2);

    @NotNull
    public static final Icon RustRepl = load("icons/rustRepl.svg", 1088913836, 2);

    @NotNull
    public static final Icon TargetBench = load("icons/targetBench.svg", -136390464, 0);

    @NotNull
    public static final Icon TargetBin = load("icons/targetBin.svg", 1599089881, 0);

    @NotNull
    public static final Icon TargetCustomBuild = load("icons/targetCustomBuild.svg", -615843964, 0);

    @NotNull
    public static final Icon TargetExample = load("icons/targetExample.svg", -91515542, 0);

    @NotNull
    public static final Icon TargetLib = load("icons/targetLib.svg", 703751523, 0);

    @NotNull
    public static final Icon Targets = load("icons/targets.svg", -336128087, 0);

    @NotNull
    public static final Icon TargetTest = load("icons/targetTest.svg", 640032534, 0);

    @NotNull
    public static final Icon ToolWindow = load("icons/toolWindow.svg", 145205314, 2);

    @NotNull
    public static final Icon WasmPack = load("icons/wasmPack.svg", 1194251030, 2);

    /**
     * Serves both the outer class and the nested classes, which may call this private method
     * because they are nested inside it. Resource lookup goes through RustroverCommonIcons' class
     * loader for every group, so every path must resolve against that loader. The paths have no
     * leading slash, which matches the ClassLoader resource-name form rather than the
     * Class.getResource form.
     */
    private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
        // IconManager.getInstance() is looked up on each call rather than cached in a field, so it
        // must already be available when any of these classes is first initialized.
        return IconManager.getInstance().loadRasterizedIcon(path,
                RustroverCommonIcons.class.getClassLoader(),
                cacheKey,
                flags);
    }

    /**
     * Holds a second icon set whose paths all sit under icons/expui and whose calls all pass flags
     * 2. Its fields are initialized when Expui itself is first initialized, not when the outer
     * class is. Because its initializers invoke the outer static method load, the first access to
     * Expui also initializes RustroverCommonIcons, so all 23 outer icons are loaded at that point
     * too.
     */
    public static final class Expui {
        @NotNull
        public static final Icon Cargo = load("icons/expui/cargo.svg", -1446927438, 2);

        @NotNull
        public static final Icon CargoGenerate = load("icons/expui/cargoGenerate.svg", -474759546, 2);

        @NotNull
        public static final Icon CargoLock = load("icons/expui/cargoLock.svg", 383878520, 2);

        @NotNull
        public static final Icon ExternalLinter = load("icons/expui/externalLinter.svg", -874903287, 2);

        @NotNull
        public static final Icon Rust = load("icons/expui/rust.svg", -115907416, 2);

        @NotNull
        public static final Icon Rust_20x20 = load("icons/expui/rust@20x20.svg", -1438822676, 2);

        @NotNull
        public static final Icon RustBuild = load("icons/expui/rustBuild.svg", -35626557, 2);

        @NotNull
        public static final Icon RustDocs = load("icons/expui/rustDocs.svg", -918938462, 2);

        @NotNull
        public static final Icon RustFile = load("icons/expui/rustFile.svg", -683528936, 2);

        @NotNull
        public static final Icon RustReload = load("icons/expui/rustReload.svg", 1353335101, 2);

        @NotNull
        public static final Icon RustRepl = load("icons/expui/rustRepl.svg", 458322069, 2);

        @NotNull
        public static final Icon TargetBench = load("icons/expui/targetBench.svg", 209318524, 2);

        @NotNull
        public static final Icon TargetBin = load("icons/expui/targetBin.svg", -1746383535, 2);

        @NotNull
        public static final Icon TargetCustomBuild = load("icons/expui/targetCustomBuild.svg", -500162897, 2);

        @NotNull
        public static final Icon TargetExample = load("icons/expui/targetExample.svg", -993034763, 2);

        @NotNull
        public static final Icon TargetLib = load("icons/expui/targetLib.svg", 1279050691, 2);

        @NotNull
        public static final Icon Targets = load("icons/expui/targets.svg", -1990586920, 2);

        @NotNull
        public static final Icon TargetTest = load("icons/expui/targetTest.svg", -998367842, 2);

        @NotNull
        public static final Icon ToolWindow = load("icons/expui/toolWindow.svg", 922129068, 2);

        @NotNull
        public static final Icon WasmPack = load("icons/expui/wasmPack.svg", -1583872035, 2);

        /**
         * Nested one level deeper, so its 24 fields are initialized only on its own first access.
         * That access reaches load on the outer class as well.
         */
        public static final class Nodes {
            @NotNull
            public static final Icon AbstractConstant = load("icons/expui/nodes/abstractConstant.svg", -171666633, 2);

            @NotNull
            public static final Icon AbstractFunction = load("icons/expui/nodes/abstractFunction.svg", 1971657324, 2);

            @NotNull
            public static final Icon AbstractMethod = load("icons/expui/nodes/abstractMethod.svg", -663508727, 2);

            @NotNull
            public static final Icon AbstractTypeAlias = load("icons/expui/nodes/abstractTypeAlias.svg", 176658238, 2);

            @NotNull
            public static final Icon Constant = load("icons/expui/nodes/constant.svg", -2128254855, 2);

            @NotNull
            public static final Icon Enum = load("icons/expui/nodes/enum.svg", -1576501068, 2);

            @NotNull
            public static final Icon EnumVariant = load("icons/expui/nodes/enumVariant.svg", -2079758237, 2);

            @NotNull
            public static final Icon Field = load("icons/expui/nodes/field.svg", 1574589728, 2);

            @NotNull
            public static final Icon Function = load("icons/expui/nodes/function.svg", -661107090, 2);

            @NotNull
            public static final Icon Impl = load("icons/expui/nodes/impl.svg", 2072774465, 2);

            @NotNull
            public static final Icon Macro = load("icons/expui/nodes/macro.svg", 1152284779, 2);

            @NotNull
            public static final Icon Macro2 = load("icons/expui/nodes/macro2.svg", -570732799, 2);

            @NotNull
            public static final Icon MacroP = load("icons/expui/nodes/macroP.svg", -580977585, 2);

            @NotNull
            public static final Icon Method = load("icons/expui/nodes/method.svg", -1414785347, 2);

            @NotNull
            public static final Icon Module = load("icons/expui/nodes/module.svg", -1963059110, 2);

            @NotNull
            public static final Icon Static = load("icons/expui/nodes/static.svg", 1082423513, 2);

            @NotNull
            public static final Icon Struct = load("icons/expui/nodes/struct.svg", 2142929269, 2);

            @NotNull
            public static final Icon Trait = load("icons/expui/nodes/trait.svg", 669480487, 2);

            @NotNull
            public static final Icon TypeAlias = load("icons/expui/nodes/typeAlias.svg", 1504619735, 2);

            @NotNull
            public static final Icon Union = load("icons/expui/nodes/union.svg", 2019311432, 2);

            /**
             * The four Unsafe entries, UnsafeAbstractFunction, UnsafeAbstractMethod,
             * UnsafeFunction and UnsafeMethod, appear only in Expui.Nodes. The top-level Nodes
             * class stops at Union, so code that switches between the two Nodes classes cannot
             * find these names in the top-level one.
             */
            @NotNull
            public static final Icon UnsafeAbstractFunction = load("icons/expui/nodes/unsafeAbstractFunction.svg", 1013223727, 2);

            @NotNull
            public static final Icon UnsafeAbstractMethod = load("icons/expui/nodes/unsafeAbstractMethod.svg", 1048042978, 2);

            @NotNull
            public static final Icon UnsafeFunction = load("icons/expui/nodes/unsafeFunction.svg", -43240066, 2);

            @NotNull
            public static final Icon UnsafeMethod = load("icons/expui/nodes/unsafeMethod.svg", 600316518, 2);
        }
    }

    /**
     * Holds node icons under icons/nodes, covering the same 20 names as the first 20 entries of
     * Expui.Nodes. Like Expui, it is initialized independently on first access, and that access
     * reaches the outer class through load.
     */
    public static final class Nodes {
        @NotNull
        public static final Icon AbstractConstant = load("icons/nodes/abstractConstant.svg", -871893250, 0);

        @NotNull
        public static final Icon AbstractFunction = load("icons/nodes/abstractFunction.svg", -1853107256, 0);

        /**
         * AbstractMethod, Impl and Method are the only entries here passing flags 1; the rest pass
         * 0. When this list is edited, keep each entry's flags value tied to its own icon.
         */
        @NotNull
        public static final Icon AbstractMethod = load("icons/nodes/abstractMethod.svg", 1825453841, 1);

        @NotNull
        public static final Icon AbstractTypeAlias = load("icons/nodes/abstractTypeAlias.svg", 1629957725, 0);

        @NotNull
        public static final Icon Constant = load("icons/nodes/constant.svg", 1625824106, 0);

        @NotNull
        public static final Icon Enum = load("icons/nodes/enum.svg", -389101198, 0);

        @NotNull
        public static final Icon EnumVariant = load("icons/nodes/enumVariant.svg", 673356551, 0);

        @NotNull
        public static final Icon Field = load("icons/nodes/field.svg", 330438408, 0);

        @NotNull
        public static final Icon Function = load("icons/nodes/function.svg", -889961722, 0);

        @NotNull
        public static final Icon Impl = load("icons/nodes/impl.svg", 1714889685, 1);

        @NotNull
        public static final Icon Macro = load("icons/nodes/macro.svg", 1590784839, 0);

        @NotNull
        public static final Icon Macro2 = load("icons/nodes/macro2.svg", 149550893, 0);

        @NotNull
        public static final Icon MacroP = load("icons/nodes/macroP.svg", -1695281523, 0);

        @NotNull
        public static final Icon Method = load("icons/nodes/method.svg", 477233289, 1);

        @NotNull
        public static final Icon Module = load("icons/nodes/module.svg", 2073930928, 0);

        @NotNull
        public static final Icon Static = load("icons/nodes/static.svg", 1498518853, 0);

        @NotNull
        public static final Icon Struct = load("icons/nodes/struct.svg", -2037488597, 0);

        @NotNull
        public static final Icon Trait = load("icons/nodes/trait.svg", -264924279, 0);

        @NotNull
        public static final Icon TypeAlias = load("icons/nodes/typeAlias.svg", 957026526, 0);

        @NotNull
        public static final Icon Union = load("icons/nodes/union.svg", -606807442, 0);
    }
}
