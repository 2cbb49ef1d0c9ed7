// Stand-in for the host's ActionRemoteBehaviorSpecification markers.
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
    interface Frontend : ActionRemoteBehaviorSpecification
}
