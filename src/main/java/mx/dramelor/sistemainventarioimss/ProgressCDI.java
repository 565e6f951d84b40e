/*
 * A wait dialog that subclasses AlertDialog and also owns a second AlertDialog whose content is
 * the dialog_progress_cdi layout with a title view and a message view. Each constructor inflates
 * that layout, optionally fills its texts, and creates the inner dialog as not cancelable. The
 * overridden show, hide, dismiss, setTitle, setMessage, cancel and setCancelable apply each change
 * to this dialog and to the inner one, keeping the two in step.
 */
package mx.dramelor.sistemainventarioimss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class ProgressCDI extends AlertDialog {

    /**
     * Inner dialog that carries the inflated layout; every visibility and cancelable change is
     * mirrored onto it.
     */
    AlertDialog alertDialog;
    View dialogView;
    TextView txtTitulo, txtSubTitulo;

    public ProgressCDI(Context context) {
        super(context);
        @SuppressLint("ResourceType") AlertDialog.Builder dialogo = new AlertDialog.Builder(context);
        ViewGroup viewGroup = findViewById(android.R.id.content);
        // Because attachToRoot is false, the parent supplies only layout parameters, and the view
        // is attached through setView below.
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_progress_cdi, viewGroup, false);

        txtTitulo = dialogView.findViewById(R.id.txtTitulo);
        txtSubTitulo = dialogView.findViewById(R.id.txtMensaje);

        dialogo.setView(dialogView);
        // Starts not cancelable; setCancelable can later change both dialogs.
        dialogo.setCancelable(false);
        alertDialog = dialogo.create();
    }

    /**
     * Same as the first constructor, with the title text set at creation.
     */
    public ProgressCDI(Context context, String titulo) {

        super(context);
        @SuppressLint("ResourceType") AlertDialog.Builder dialogo = new AlertDialog.Builder(context);
        ViewGroup viewGroup = findViewById(android.R.id.content);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_progress_cdi, viewGroup, false);

        txtTitulo = dialogView.findViewById(R.id.txtTitulo);
        txtTitulo.setText(titulo);
        txtSubTitulo = dialogView.findViewById(R.id.txtMensaje);
        dialogo.setView(dialogView);
        dialogo.setCancelable(false);
        alertDialog = dialogo.create();
    }

    /**
     * Same as the first constructor, with both the title and the message set at creation.
     */
    public ProgressCDI(Context context, String titulo, String mensaje) {

        super(context);
        @SuppressLint("ResourceType") AlertDialog.Builder dialogo = new AlertDialog.Builder(context);
        ViewGroup viewGroup = findViewById(android.R.id.content);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_progress_cdi, viewGroup, false);

        txtTitulo = dialogView.findViewById(R.id.txtTitulo);
        txtTitulo.setText(titulo);

        txtSubTitulo = dialogView.findViewById(R.id.txtMensaje);
        txtSubTitulo.setText(mensaje);
        dialogo.setView(dialogView);
        dialogo.setCancelable(false);
        alertDialog = dialogo.create();
    }

    @Override
    public void show() {
        super.show();
        alertDialog.show();
    }

    @Override
    public void hide() {
        super.hide();
        alertDialog.hide();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        alertDialog.dismiss();
    }

    /**
     * Also updates the layout's title view, since the inner dialog shows that view rather than
     * this dialog's own title.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        txtTitulo.setText(title);
    }

    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message);
        txtSubTitulo.setText(message);
    }

    /**
     * Cancels this dialog and dismisses the inner one only if it is on screen.
     */
    @Override
    public void cancel() {
        super.cancel();
        if(this.alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        alertDialog.setCancelable(flag);
    }
}
