package cinnamon.agent.api;

/**
 * Stands for the original body of the method a template method is woven into. Weaving renames
 * the original to name$$original and turns each call here into a call of it with the template
 * method's own arguments, so these bodies only run in code that was never woven.
 */
public final class OriginalMethod {

    private OriginalMethod() {
    }

    public static <T> T callTyped() {
        throw notWoven();
    }

    public static boolean callBoolean() {
        throw notWoven();
    }

    public static void callVoid() {
        throw notWoven();
    }

    private static IllegalStateException notWoven() {
        return new IllegalStateException("OriginalMethod is only callable from woven code");
    }
}
