/* Stand-in: a library internal that SttSessionFunction calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package async;

public class CompletionSource {}
