package com.alvavel.utikiscanner.item;

/**
 * The action overloads differ only by the first argument's type. A String argument picks the
 * performanceNo version over the Object one.
 */
public interface DoSomething {

    void action(String performanceNo, String scanData);

    void action(int mainPos, String scanData);

    void action(Object object, String scanData);

    void onExecutionException(String performanceNo, String scanData);

    void onTimeoutException(String scanData);
}
