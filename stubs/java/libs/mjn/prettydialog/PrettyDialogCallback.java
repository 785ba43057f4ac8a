/*
 * Stand-in for the PrettyDialog library's callback (libs.mjn.prettydialog), which no registry
 * here serves: written from the app's calls alone.
 */
package libs.mjn.prettydialog;

public interface PrettyDialogCallback {
    void onClick();
}
