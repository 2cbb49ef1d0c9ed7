/*
 * Resolves sqlx query entry points by path through KnownItems and gathers the ones that exist.
 * Each getter keeps the first item at its path that has the wanted kind and casts it. For
 * sqlx::query, query_as and query_scalar, one getter asks for a function and another asks for a
 * macro at the same path. getQueryItems runs all thirteen lookups and drops every null, so a crate
 * missing any item simply yields a shorter list.
 */
package com.jetbrains.rust.sql

import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsMacro
import org.ixbetec.lang.core.psi.ext.RsElement
import org.ixbetec.lang.core.psi.ext.RsNamedElement
import org.ixbetec.lang.core.resolve.KnownItems

/**
 * Keeps no state of its own beyond the KnownItems it wraps, so every getter call repeats its
 * lookup.
 */
internal class SqlxItems(private val knownItems: KnownItems) {
  /**
   * findItemRaw may return several items for one path, so filtering by type picks the function and
   * ignores a macro of the same name; if no item is a function, the result is null.
   */
  fun getQuery(): RsFunction? = knownItems.findItemRaw("sqlx::query", false).firstOrNull { it is RsFunction } as RsFunction?
  fun getQueryMacro(): RsMacro? = knownItems.findItemRaw("sqlx::query", false).firstOrNull { it is RsMacro } as RsMacro?
  fun getQueryAs(): RsFunction? = knownItems.findItemRaw("sqlx::query_as", false).firstOrNull { it is RsFunction } as RsFunction?
  fun getQueryAsMacro(): RsMacro? = knownItems.findItemRaw("sqlx::query_as", false).firstOrNull { it is RsMacro } as RsMacro?
  fun getQueryUncheckedMacro(): RsMacro? = knownItems.findItemRaw("sqlx::query_unchecked", false).firstOrNull { it is RsMacro } as RsMacro?
  fun getQueryAsUncheckedMacro(): RsMacro? = knownItems.findItemRaw("sqlx::query_as_unchecked", false).firstOrNull { it is RsMacro } as RsMacro?
  fun getQueryScalar(): RsFunction? = knownItems.findItemRaw("sqlx::query_scalar", false).firstOrNull { it is RsFunction } as RsFunction?
  fun getQueryScalarMacro(): RsMacro? = knownItems.findItemRaw("sqlx::query_scalar", false).firstOrNull { it is RsMacro } as RsMacro?
  fun getQueryScalarUncheckedMacro(): RsMacro? = knownItems.findItemRaw("sqlx::query_scalar_unchecked", false).firstOrNull { it is RsMacro } as RsMacro?
  fun getQueryScalarWith(): RsFunction? = knownItems.findItemRaw("sqlx::query_scalar_with", false).firstOrNull { it is RsFunction } as RsFunction?
  fun getQueryWith(): RsFunction? = knownItems.findItemRaw("sqlx::query_with", false).firstOrNull { it is RsFunction } as RsFunction?
  fun getQueryAsWith(): RsFunction? = knownItems.findItemRaw("sqlx::query_as_with", false).firstOrNull { it is RsFunction } as RsFunction?
  fun getRawSql(): RsFunction? = knownItems.findItemRaw("sqlx::raw_sql", false).firstOrNull { it is RsFunction } as RsFunction?

  fun getQueryItems(): List<RsElement> = listOfNotNull(
    getQuery(),
    getQueryMacro(),
    getQueryAs(),
    getQueryAsMacro(),
    getQueryUncheckedMacro(),
    getQueryAsUncheckedMacro(),
    getQueryScalar(),
    getQueryScalarMacro(),
    getQueryScalarUncheckedMacro(),
    getQueryScalarWith(),
    getQueryWith(),
    getQueryAsWith(),
    getRawSql()
  )
}
