/*
 * Response envelope of every service call, carrying an ok flag, a code, error text and a string
 * payload.
 */
package mx.dramelor.sistemainventarioimss.pojos;

public class WCFResultGenerico {
    public int code ;
    public String data;
    public String error;
    public boolean ok;
}
