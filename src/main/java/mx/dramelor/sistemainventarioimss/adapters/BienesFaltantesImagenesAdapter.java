/*
 * Shows BienFaltanteImagen records as rows of a RecyclerView. onCreateViewHolder inflates a
 * row_bienes_faltantes_imagen layout, and the nested ViewHolder looks up its child views once.
 * onBindViewHolder then fills those views from the record at the given position. Six text fields
 * are copied as text, while each of the two image fields becomes a with/without label and a
 * matching icon. getItemCount bounds the positions by the list given to the constructor.
 */
package mx.dramelor.sistemainventarioimss.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mx.dramelor.sistemainventarioimss.R;
import mx.dramelor.sistemainventarioimss.pojos.BienFaltanteImagen;

public class BienesFaltantesImagenesAdapter extends RecyclerView.Adapter<BienesFaltantesImagenesAdapter.ViewHolder>{

    /**
     * This is the caller's list itself, not a copy, so edits made through it reach the screen only
     * after the adapter is notified of them.
     */
    private ArrayList<BienFaltanteImagen> _datos;

    public BienesFaltantesImagenesAdapter(ArrayList<BienFaltanteImagen> datos) {
        _datos = datos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params and
        // leaves the attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bienes_faltantes_imagen, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // String.valueOf turns a null NNI, and likewise a null Descripcion below, into the text
        // "null" instead of failing.
        holder.getTxtNNI().setText(String.valueOf(_datos.get(position).NNI));
        holder.getTxtUI().setText(_datos.get(position).UI);
        holder.getTxtCC().setText(_datos.get(position).CC);
        holder.getTxtDIV().setText(_datos.get(position).DIV);
        holder.getTxtSUBDIV().setText(_datos.get(position).SUBDIV);
        holder.getTxtDescripcion().setText(String.valueOf(_datos.get(position).Descripcion));

        // IMG_BIEN must not be null because isEmpty is called on it, and an empty string selects
        // the "without" text and icon. Both branches set the text and the icon, so a recycled row
        // never keeps the state of the record it showed before.
        if (_datos.get(position).IMG_BIEN.isEmpty()) {
            holder.getTxtImgBien().setText("SIN IMAGEN DE BIEN");
            holder.getImgBien().setImageResource(R.drawable.ic_img_no);
        }else {
            holder.getTxtImgBien().setText("CON IMAGEN DE BIEN");
            holder.getImgBien().setImageResource(R.drawable.ic_img_yes);
        }

        // IMG_ETIQ follows the same rule but drives the label indicators separately, so a row can
        // show an item image together with a missing label image.
        if (_datos.get(position).IMG_ETIQ.isEmpty()) {
            holder.getTxtLblBien().setText("SIN IMAGEN DE ETIQUETA");
            holder.getImgLbl().setImageResource(R.drawable.ic_lbl_no);
        }else {
            holder.getTxtLblBien().setText("CON IMAGEN DE ETIQUETA");
            holder.getImgLbl().setImageResource(R.drawable.ic_lbl_yes);
        }
    }

    @Override
    public int getItemCount() {
        return _datos.size();
    }

    /**
     * Holds the row's child views, found once at creation, so that binding does not search the
     * view tree for each item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView  txtNNI;
        private final TextView  txtUI;
        private final TextView  txtCC;
        private final TextView  txtDIV;
        private final TextView  txtSUBDIV;
        private final TextView  txtDescripcion;
        private final TextView  txtImgBien;
        private ImageView imgBien;
        private final TextView  txtLblBien;
        private ImageView imgLbl;
        public ViewHolder(View v) {
            super(v);
            txtNNI = v.findViewById(R.id.txtNNI_I);
            txtUI = v.findViewById(R.id.txtUI_I);
            txtCC = v.findViewById(R.id.txtCC_I);
            txtDIV = v.findViewById(R.id.txtDIV_I);
            txtSUBDIV = v.findViewById(R.id.txtSUBDIV_I);
            txtDescripcion = v.findViewById(R.id.txtDescripcion_I);
            txtImgBien = v.findViewById(R.id.txtImgBien);
            imgBien = v.findViewById(R.id.imgBien);
            // txtLblBien and imgLbl read the row layout's txtImgLabel and imgLabel ids.
            txtLblBien = v.findViewById(R.id.txtImgLabel);
            imgLbl = v.findViewById(R.id.imgLabel);
        }
        public TextView getTxtNNI() {
            return txtNNI;
        }
        public TextView getTxtUI() {
            return txtUI;
        }
        public TextView getTxtCC() {
            return txtCC;
        }
        public TextView getTxtDIV() {
            return txtDIV;
        }
        public TextView getTxtSUBDIV() {
            return txtSUBDIV;
        }
        public TextView getTxtDescripcion() {
            return txtDescripcion;
        }
        public TextView getTxtImgBien() {
            return txtImgBien;
        }
        public ImageView getImgBien() {
            return imgBien;
        }
        public TextView getTxtLblBien() {
            return txtLblBien;
        }
        public ImageView getImgLbl() {
            return imgLbl;
        }
    }
}
