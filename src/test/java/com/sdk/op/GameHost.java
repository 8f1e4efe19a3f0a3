/*
 * Drives the agent from a script for manual runs. Each non-blank line of the file named by the
 * calls system property is echoed and then performed on a Host that was started with billing.
 * After each step, report prints everything new: messages sent to the game, screens started,
 * toasts, a changed dialog and AppsFlyer log lines. The counters and the dialog field remember how
 * much has already been printed, so each item appears once.
 */
package com.sdk.op;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The game's side: starts MainActivity with Google Play's billing service (unpaid) and plays the lines of
// -Dcalls=FILE: "NAME ARGS" calls the agent, "result CODE JSON" finishes the last screen, "back" presses back.
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    /**
     * How many game messages, AppsFlyer log lines and toasts have already been printed.
     */
    int messages, events, toasts;
    AlertDialog dialog;

    @Test
    public void run() throws Exception {
        Host host = new Host().withBilling().start();
        // Prints what starting the activity produced before the first script line runs.
        report(List.of());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            // Splitting into at most two parts keeps all the arguments in one string, spaces
            // included, for call to split by parameter count.
            String[] words = line.trim().split(" ", 2);
            if (words[0].equals("back")) {
                host.activity.onBackPressed();
                report(host.idle());
            } else if (words[0].equals("result")) {
                String[] answer = words[1].split(" ", 2);
                // A result line without JSON answers with an empty object, so the screen gets back
                // only its own extras.
                report(host.answer(Integer.parseInt(answer[0]), answer.length > 1 ? answer[1] : "{}"));
            } else {
                Object returned = call(host.agent(), words[0], words.length > 1 ? words[1] : "");
                // Screens are collected after the looper has run, so screens started by work that
                // the call posted are included.
                List<Intent> started = host.idle();
                if (returned != null) {
                    System.out.println("  returned " + returned);
                }
                report(started);
            }
        }
    }

    /**
     * Takes the first public method with the given name, whatever its parameter count, so
     * overloads are not told apart. The rest of the line is split into exactly as many pieces as
     * there are parameters, with the last piece keeping its spaces; a one-parameter method
     * therefore gets the whole JSON. File parameters get a File, boolean ones are true only for
     * "true", and all others get the raw string. Too few words throw
     * ArrayIndexOutOfBoundsException.
     */
    static Object call(Object agent, String name, String rest) throws Exception {
        for (Method method : agent.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name)) {
                String[] words = types.length == 0 ? new String[0] : rest.split(" ", types.length);
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == File.class ? new File(words[i])
                            : types[i] == boolean.class ? (Object) Boolean.parseBoolean(words[i]) : words[i];
                }
                return method.invoke(agent, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    void report(List<Intent> started) {
        List<String> game = Host.game();
        for (; messages < game.size(); messages++) {
            System.out.println("  game <- " + game.get(messages));
        }
        for (Intent screen : started) {
            System.out.println("  screen " + screen.getAction() + " type=" + screen.getType() + " data=" + screen.getData()
                    + " extras=" + (screen.getExtras() == null ? "{}" : screen.getExtras().toString()));
        }
        // ShadowToast exposes only the latest text, and that text is printed once for each new
        // toast.
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        }
        // Compared by identity, so a dialog is printed once, when it first becomes the latest.
        if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("  dialog " + shadowOf(dialog).getMessage());
        }
        List<ShadowLog.LogItem> appsFlyer = ShadowLog.getLogsForTag("AppsFlyer");
        for (; events < appsFlyer.size(); events++) {
            System.out.println("  appsflyer " + appsFlyer.get(events).msg);
        }
    }
}
