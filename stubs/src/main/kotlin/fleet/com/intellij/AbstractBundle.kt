// Stand-in for the host's AbstractBundle base class of message bundles.
package fleet.com.intellij

abstract class AbstractBundle
