/*
 * Fixed integer keys for the retained flag and disposables view tags.
 */
package app.view;

public abstract class ViewTagIds {
   public static final int retainedTagId = 2131296494;
   public static final int disposableTagId = 2131296609;
}
