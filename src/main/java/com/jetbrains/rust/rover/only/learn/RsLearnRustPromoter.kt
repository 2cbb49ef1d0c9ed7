/*
 * Shows a start-page banner that offers a Rust course and, when its button is pressed, installs
 * what the course needs and opens it. Whether the banner appears depends on an experiment flag, a
 * stored close flag and the license metadata, and closeAction sets that same flag. runAction runs
 * under a modal progress dialog. It installs the academy plugin if needed, reuses a valid
 * toolchain or installs one through Rustup, and then passes the toolchain to each
 * OpenCourseHandler extension. If no extension is registered, opening the course and checking
 * whether it was started both go through reflection on a helper class loaded from the academy
 * plugin.
 */
package com.jetbrains.rust.rover.only.learn

import com.intellij.ide.plugins.PluginMainDescriptor
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.wm.BannerStartPagePromoter
import com.intellij.openapi.wm.impl.welcomeScreen.learnIde.jbAcademy.InstallJBAcademyTask
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.platform.util.progress.reportSequentialProgress
import com.intellij.ui.LicensingFacade
import com.jetbrains.rust.rover.only.RustRoverOnlyBundle
import javax.swing.Icon
import javax.swing.JPanel
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspend
import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.ixbetec.cargo.toolchain.tools.Rustup
import org.ixbetec.ide.experiments.RsExperiments
import org.ixbetec.ide.learn.OpenCourseHandler

/** Course ID passed to the JBA course handlers */
private const val RUST_COURSE_ID: Int = 27805

class RsLearnRustPromoter : BannerStartPagePromoter() {

    /**
     * Key under which closeAction stores true in the application-level PropertiesComponent.
     * canCreatePromo reads it, so once it is set the banner is no longer offered.
     */
    private val CLOSE_BUTTON_CLICKED_PROPERTY: String = "RsLearnRustPromoter.CLOSE_BUTTON_CLICKED"

    override val headerLabel: String
        get() = RustRoverOnlyBundle.message("learn.header")

    override val description: String
        get() = RustRoverOnlyBundle.message("learn.description")

    /**
     * Computed on every read, so the label switches to the continue text once a course has
     * started. Each read may trigger a plugin lookup and reflection through
     * isAlreadyStartedCourse.
     */
    override val actionLabel: String
        get() = if (isAlreadyStartedCourse()) {
            RustRoverOnlyBundle.message("learn.action.continue")
        } else {
            RustRoverOnlyBundle.message("learn.action")
        }

    override val promoImage: Icon
        get() = IconLoader.getIcon("/images/learn-rust.png", RsLearnRustPromoter::class.java)

    /**
     * Besides saving the flag, this hides and revalidates the given panel so the banner disappears
     * at once.
     */
    override val closeAction: (JPanel) -> Unit = { promoPanel ->
        PropertiesComponent.getInstance().setValue(CLOSE_BUTTON_CLICKED_PROPERTY, true)
        promoPanel.isVisible = false
        promoPanel.revalidate()
    }

    override fun onBannerShown() {
        RsLearnRustPromoterCollector.promoterShownEvent.log()
    }

    override fun runAction() {
        RsLearnRustPromoterCollector.promoterButtonClicked.log()
        val modalOwner: ModalTaskOwner = ModalTaskOwner.guess()
        runWithModalProgressBlocking(modalOwner, RustRoverOnlyBundle.message("learn.progress.title")) {
            // The progress total is 100. The plugin step ends at 50 and the toolchain step at 100,
            // so when only the toolchain is installed, that step fills the whole bar.
            reportSequentialProgress(100) { reporter ->
                var installedToolchain: RsToolchainBase? = null
                // The plugin is installed before the toolchain step so that the handlers or helper
                // class looked up further down can exist by then.
                if (needInstallAcademyPlugin()) {
                    reporter.nextStep(50) {
                        installJbaAcademyPlugin()
                    }
                }
                val existingToolchain = RsToolchainBase.suggest(null)
                // A suggested toolchain is reused only if it looks valid. Otherwise the result of
                // the Rustup install is used, and it may be null.
                installedToolchain = if (existingToolchain?.looksLikeValidToolchain() == true) {
                    existingToolchain
                } else {
                    reporter.nextStep(100) {
                        installRustToolchain()
                    }
                }
                // When no toolchain is found or installed, no course is opened and nothing is
                // reported.
                if (installedToolchain != null) {
                    val handlers = OpenCourseHandler.EP.extensionList
                    for (handler in handlers) {
                        handler.openCourse(RUST_COURSE_ID, installedToolchain)
                    }
                    // Fallback: looks up a member named openCourse on the helper's Kotlin object
                    // and calls it as a suspend function with the course id, the toolchain and
                    // null. Any throwable is logged as an error and does not escape the modal
                    // task.
                    if (handlers.isEmpty()) {
                        try {
                            val jbaClass = findJbaHackClass()
                            jbaClass?.objectInstance?.let { instance ->
                                val fn = jbaClass.members.find { it.name == "openCourse" } as? KFunction<*>
                                fn?.callSuspend(instance, RUST_COURSE_ID, installedToolchain, null)
                            }
                        } catch (t: Throwable) {
                            Logger.getInstance(RsLearnRustPromoter::class.java).error(t)
                        }
                    }
                }
            }
        }
    }

    private fun needInstallAcademyPlugin(): Boolean {
        // True when the academy plugin is missing or disabled, or when it offers neither an
        // OpenCourseHandler extension nor the helper class.
        return !PluginManager.isPluginInstalled(InstallJBAcademyTask.JB_ACADEMY_PLUGIN_ID) ||
                PluginManagerCore.isDisabled(InstallJBAcademyTask.JB_ACADEMY_PLUGIN_ID) ||
                (OpenCourseHandler.EP.extensionList.isEmpty() && findJbaHackClass() == null)
    }

    private suspend fun installRustToolchain(): RsToolchainBase? {
        // No project is tied to the banner, so the default project is passed to the installer.
        val defaultProject = ProjectManager.getInstance().defaultProject
        @Suppress("UnstableApiUsage")
        return Rustup.installRustup(defaultProject)?.toolchain
    }

    // JBA plugin has a special class for interacting with this plugin. We cannot depend on
    // JBA plugin here, so we should access it via code
    @Suppress("UNCHECKED_CAST")
    private fun findJbaHackClass(): KClass<*>? {
        // Returns null when the plugin is not enabled, is not a main descriptor, or lacks the
        // "Edu-Rust" content module. It also returns null when loading the class throws an
        // Exception, which is logged as a warning.
        val jbaPlugin = PluginManager.getInstance().findEnabledPlugin(InstallJBAcademyTask.JB_ACADEMY_PLUGIN_ID)
        if (jbaPlugin !is PluginMainDescriptor) return null
        val rustCourseModule = jbaPlugin.contentModules.find { it.moduleName == "Edu-Rust" } ?: return null
        return try {
            rustCourseModule.classLoader.loadClass("com.jetbrains.edu.rust.learn.RsOpenCourseHelper").kotlin
        } catch (ex: Exception) {
            Logger.getInstance(RsLearnRustPromoter::class.java).warn(ex)
            null
        }
    }

    private fun isAlreadyStartedCourse(): Boolean {
        // Registered handlers take priority, and the result is true if any of them reports the
        // course as started. Reflection is tried only when there are no handlers. A missing class,
        // member or object instance, or a non-Boolean result, gives false, and any throwable is
        // logged and also gives false.
        val handlers = OpenCourseHandler.EP.extensionList
        if (handlers.isEmpty()) {
            // We should access JBA via reflection since the current plugin doesn't depend on it.
            return try {
                val jbaClass = findJbaHackClass() ?: return false
                val fn = jbaClass.members.find { it.name == "isAlreadyStartedCourse" } as? KFunction<*> ?: return false
                fn.call(jbaClass.objectInstance ?: return false, RUST_COURSE_ID) as? Boolean
                    ?: false
            } catch (t: Throwable) {
                Logger.getInstance(RsLearnRustPromoter::class.java).error(t)
                false
            }
        }
        return handlers.any { h -> h.isAlreadyStartedCourse(RUST_COURSE_ID) }
    }

    override fun canCreatePromo(isEmptyState: Boolean): Boolean {
        // isEmptyState is ignored, and all three conditions must hold.
        return RsExperiments.LEARN_RUST_PROMOTION.asBoolean()
                && !PropertiesComponent.getInstance().getBoolean(CLOSE_BUTTON_CLICKED_PROPERTY)
                && isNonPaidLicense() // Let paying customers be
    }

    private fun isNonPaidLicense(): Boolean {
        // Counts as non-paying when there is no licensing facade, the license is an evaluation
        // license, or the metadata has 10 or fewer characters. Otherwise the character at index 10
        // decides: for example, 11-character metadata ending in 'C' gives false.
        val licenseFacade = LicensingFacade.getInstance() ?: return true
        if (licenseFacade.isEvaluationLicense) return true
        val afterParen = licenseFacade.metadata?.let { meta ->
            if (meta.length > 10) meta[10] else null
        } ?: return true
        return when (afterParen) {
            'P' -> false  // paying customer
            'C' -> false  // paying customer
            else -> true  // consider it non-paying
        }
    }

}
