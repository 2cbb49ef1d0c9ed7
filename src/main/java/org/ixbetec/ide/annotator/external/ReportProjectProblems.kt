package org.ixbetec.ide.annotator.external

/**
 * Runs the external linter for every project of the request and reports the collected problems.
 */
suspend fun reportProjectProblems(
    service: RsExternalLinterService,
    request: CargoRequest.ProjectProblems
) {
    // Run external linter tool
    val projectResults = request.projectArgs.map { linterArgs ->
        linterArgs.args.cargoProjectDirectory to service.runExternalLinter(linterArgs)
    }
    // Process external linter results
    service.reportProblems(projectResults)
}
