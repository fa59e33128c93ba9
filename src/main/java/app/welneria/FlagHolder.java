/*
 * A static holder for a public keepShowing flag, false by default, and a private list of string
 * arrays.
 */
package app.welneria;

import java.util.ArrayList;
import java.util.List;

public class FlagHolder {

    public static Boolean keepShowing = false;
    private static List<String[]> pathFiles = new ArrayList<>();
}
