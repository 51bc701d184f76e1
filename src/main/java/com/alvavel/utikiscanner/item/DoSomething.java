package com.alvavel.utikiscanner.item;

/**
 * The action overloads differ only by the first argument's type. A String argument picks the
 * msg version over the Object one.
 */
public interface DoSomething {

    void action(String msg, String api);

    void action(int sta, String api);

    void action(Object obj, String api);

    void onExecutionException(String api, String msg);

    void onTimeoutException(String api);
}
