/* Stand-in: a library internal that R8 merged into SttSessionFunction; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package async;

public class CompletionSource {}
