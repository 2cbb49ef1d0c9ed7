/*
 * Builds a three-crate workspace on disk, app depending on sqlx and sqlx on sqlx-core, and checks
 * what KnownItems finds, directly and through the query items lookup: public functions, exported
 * macros from any module, re-exports into the same crate and into a dependency, and nothing
 * through private modules or for a crate that does not depend on sqlx.
 */
package com.jetbrains.rust.sql

import com.intellij.openapi.project.ProjectManager
import java.nio.file.Path
import org.ixbetec.cargo.manifest
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.cargo.write
import org.ixbetec.lang.core.psi.ext.RsNamedElement
import org.ixbetec.lang.core.resolve.KnownItems
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SqlxItemsTest {
    @Test
    fun `the sqlx functions and exported macros of the dependency, a name both a function and a macro, re-exports followed`(@TempDir tmp: Path) {
        // query_with is private and raw_sql pub(crate), so neither is found directly; raw_sql
        // comes from sqlx-core through the aliased re-export, query_scalar's function through
        // scalar, while its macro has no #[macro_export].
        tmp.write(
            "app/Cargo.toml" to manifest("app", "[dependencies]\nsqlx = { path = \"../sqlx\" }\n"),
            "app/src/lib.rs" to "",
            "sqlx/Cargo.toml" to manifest("sqlx", "[dependencies]\nsqlx-core = { path = \"../sqlx-core\" }\n"),
            "sqlx/src/lib.rs" to "pub mod query;\nmod macros;\nmod scalar;\npub fn query() {}\nfn query_with() {}\npub(crate) fn raw_sql() {}\n" +
                "pub use sqlx_core::{query::raw_sql as query_as_with};\npub use scalar::query_scalar;\npub use query::*;\n" +
                "#[macro_export]\nmacro_rules! query { () => {} }",
            "sqlx/src/scalar.rs" to "pub fn query_scalar() {}",
            "sqlx-core/Cargo.toml" to manifest("sqlx-core"),
            "sqlx-core/src/lib.rs" to "pub mod query;",
            "sqlx-core/src/query.rs" to "pub fn raw_sql() {}",
            "sqlx/src/macros.rs" to "#[macro_export]\nmacro_rules! query_as { () => {} }\nmacro_rules! query_scalar { () => {} }",
            "sqlx/src/query.rs" to "pub fn query_as() {}",
        )
        val project = ProjectManager.getInstance().openProject(tmp.resolve("app"))
        val ws = project.cargoProjects.refreshAllProjects(true).get().single().workspace!!
        fun items(pkg: String) = KnownItems(project, ws, ws.packages.single { it.name == pkg })
        val found = SqlxItems(items("app")).getQueryItems().map { "${it::class.simpleName} ${(it as RsNamedElement).name}" }
        // query appears both as function and as macro, query_as only as the macro, since the glob
        // re-export of query::* is not followed.
        assertEquals(listOf("RsFunction query", "RsMacro query", "RsMacro query_as", "RsFunction query_scalar", "RsFunction raw_sql"), found)
        assertEquals("query_as", items("app").findItemRaw("sqlx::query::query_as", false).single().name)
        // macros is private, so a walk from outside the crate cannot enter it even though the
        // macro is exported.
        assertTrue(items("app").findItemRaw("sqlx::macros::query_as", false).isEmpty())
        assertTrue(SqlxItems(items("sqlx")).getQueryItems().isEmpty()) // sqlx is no dependency of itself
    }
}
