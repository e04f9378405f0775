// Stand-in for the work library's database type.
package androidx.work.impl

@Suppress("ClassName")
class WorkDatabase_Impl
