/*
 * Shows ResumenImagenesBienes records as rows of a RecyclerView. onCreateViewHolder inflates
 * row_resumen_imagen, and its ViewHolder caches the seven text views. onBindViewHolder copies the
 * four strings and three counts of the record at the given position into those views. The row
 * count is the size of the list given to the constructor, which the adapter keeps by reference, so
 * changes to it appear only after the adapter is notified.
 */
package mx.dramelor.sistemainventarioimss.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mx.dramelor.sistemainventarioimss.R;
import mx.dramelor.sistemainventarioimss.pojos.ResumenImagenesBienes;

public class ResumenImagenesAdapter extends RecyclerView.Adapter<ResumenImagenesAdapter.ViewHolder>{

    private ArrayList<ResumenImagenesBienes> _datos;

    public ResumenImagenesAdapter(ArrayList<ResumenImagenesBienes> datos) {
        _datos = datos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against parent without attaching it, so it gets the parent's layout
        // params and RecyclerView adds it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_resumen_imagen, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.getTxtUI().setText(_datos.get(position).UI);
        holder.getTxtCC().setText(_datos.get(position).CC);
        holder.getTxtDIV().setText(_datos.get(position).DIV);
        holder.getTxtSUBDIV().setText(_datos.get(position).SUBDIV);
        // The counts are ints, so String.valueOf is required here: setText with a bare int would
        // be taken as a string resource id and fail to find it.
        holder.getTxtBienes().setText(String.valueOf(_datos.get(position).BIENES));
        holder.getTxtImgBienes().setText(String.valueOf(_datos.get(position).IMG_BIEN));
        holder.getTxtImgEtiquetas().setText(String.valueOf(_datos.get(position).IMG_ETIQUETA));
    }

    @Override
    public int getItemCount() {
        return _datos.size();
    }

    /**
     * Caches the text views looked up by id once per row, and they are reused as RecyclerView
     * recycles the row for other positions.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView  txtUI;
        private final TextView  txtCC;
        private final TextView  txtDIV;
        private final TextView  txtSUBDIV;
        private final TextView  txtBienes;
        private final TextView  txtImgBienes;
        private final TextView  txtImgEtiquetas;
        public ViewHolder(View v) {
            super(v);
            txtUI = v.findViewById(R.id.txtUI_I);
            txtCC = v.findViewById(R.id.txtCC_I);
            txtDIV = v.findViewById(R.id.txtDIV_I);
            txtSUBDIV = v.findViewById(R.id.txtSUBDIV_I);
            txtBienes = v.findViewById(R.id.txtBienes);
            txtImgBienes = v.findViewById(R.id.txtImgBienes);
            txtImgEtiquetas = v.findViewById(R.id.txtImgEtiquetas);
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

        public TextView getTxtBienes() {
            return txtBienes;
        }

        public TextView getTxtImgBienes() {
            return txtImgBienes;
        }

        public TextView getTxtImgEtiquetas() {
            return txtImgEtiquetas;
        }
    }
}
