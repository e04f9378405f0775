// Stand-in for the work library's scheduler and completion listener types.
package work

class WorkScheduler

interface CompletionListener
