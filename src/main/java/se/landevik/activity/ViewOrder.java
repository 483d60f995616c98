/*
 * Shows one taxi order, chosen by an id passed in the Intent, and lets the driver act on it.
 * onCreate looks the order up in the app's order manager and builds one of three screens: a plain
 * message view, a basic order view, or an extended view for orders the driver already holds. The
 * extended view first asks the server, synchronously, which fields and buttons the driver may see.
 * Taking, transferring, returning and cancelling each confirm through a dialog and then run an
 * AsyncTask that calls the server and, in onPostExecute, updates the shared order, rebuilds the
 * view or finishes the activity. The inner tasks read and write the outer fields order, dialog and
 * smsNumber directly.
 */
package se.landevik.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.landevik.R;
import se.landevik.Taxi08;
import se.landevik.classes.JsonReply;
import se.landevik.classes.Order;
import se.landevik.utils.HttpUtils;
import se.landevik.utils.OrderManager;

/**
 * Activity whose inner AsyncTask classes are non-static, so each task can reach t08App, order and
 * the activity's finish() and isFinishing().
 */
public class ViewOrder extends Activity {

    private static final String TAG = "ViewOrder";

    /**
     * The order on screen. onCreate sets it, and TakeOrderRequest replaces it with the stored copy
     * after a successful take; all server calls use its order_id.
     */
    Order order;
    Taxi08 t08App;
    /**
     * Progress dialog opened by takeOrderClicked and cancelled in TakeOrderRequest.onPostExecute.
     */
    ProgressDialog dialog;
    int transferDriver;
    /**
     * Phone number for the cancellation SMS. FetchSmsNumber writes it on its background thread and
     * the Ja handler in sendSMS reads it.
     */
    public String smsNumber;
    public int telephon;

    //Values used fot the different permissions
    private int ACCESS_COARSE_LOCATION_CODE = 1;
    /**
     * Request codes sent with each permission request; all three hold the value 1.
     */
    private int ACCESS_FINE_LOCATION_CODE = 1;
    private int SEND_SMS_CODE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a permit-all thread policy, StrictMode does not reject network I/O on the UI
        // thread. setExtendedViewOrder relies on this because it calls fetchData from onCreate and
        // from onPostExecute.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        t08App = (Taxi08)getApplicationContext();

        // The extra defaults to 0 when it is missing, and getOrderById then runs with 0.
        int order_id = getIntent().getIntExtra("se.landevik.order_id", 0);

        if (order_id == 0) {
            // Should never happen
            Log.w(TAG, "Order_id 0 sent, very unlikely");
        }

        Log.d(TAG, "onCreate(): order_id: " + order_id);

        // The checks below run in order: an order the driver owns gets the extended view even if
        // isMessage would also match it. Only orders the driver does not own can get the message
        // view, and everything else gets the basic view.
        order = t08App.getOrderManager().getOrderById(order_id);

        //if we have taken the order
        if(t08App.getOrderManager().isOwnOrder(order))
        {
            setExtendedViewOrder();

        }else {
            if(t08App.getOrderManager().isMessage(order)){
                setViewMessage();
            }else{
                setViewOrder();

            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        Log.d(TAG, "onResume(): order_id: " + order.order_id);
    }

    /**
     * Message screen: shows only the order's driver_msg and the current time, with no server call.
     */
    private void setViewMessage(){

        setContentView(R.layout.message_view);

        TextView msg = (TextView) findViewById(R.id.driverMsg);
        msg.setText(order.driver_msg);

        TextView todayDate = (TextView) findViewById(R.id.dateInMsgView);
        todayDate.setText("Tiden nu: " + getTodayDate());

    }


    /**
     * Basic view for an order the driver has not taken: areas instead of full addresses, price,
     * requested time or live distance, and attribute badges. It makes no server call.
     */
    private void setViewOrder(){

        setContentView(R.layout.activity_view_order);

        TextView from = (TextView) findViewById(R.id.fromValue);
        from.setText(order.getFromArea());

        TextView to = (TextView) findViewById(R.id.toValue);
        to.setText(order.getToArea());

        TextView price = (TextView) findViewById(R.id.priceValue);
        price.setText(String.valueOf(order.getPrice()));


        TextView time = (TextView) findViewById(R.id.timeValue);
        // getTodayTomorrow adds an "Idag" or "Imorgon" prefix only for today's or tomorrow's date,
        // so any other date gets a weekday name added in front.
        if (getTodayTomorrow(order.requested).contains("Idag") || getTodayTomorrow(order.requested).contains("Imorgon")) {
            time.setText(getTodayTomorrow(order.requested));
        }else {
            // The first 10 characters of the unprefixed result are the yyyy-MM-dd part, which is
            // parsed again so a weekday can be worked out from it.
            String date = getTodayTomorrow(order.requested).substring(0, 10);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date1 = formatter.parse(date);
                // "EEE" uses the default locale, which is why swedishDay accepts both English and
                // Swedish abbreviations.
                SimpleDateFormat day = new SimpleDateFormat("EEE");
                time.setText(swedishDay(day.format(date1)) + " " + getTodayTomorrow(order.requested));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // For a direct order, the requested time is replaced by the distance from the last GPS fix
        // to the customer. The permission request is asynchronous, and the location is read in the
        // same pass without waiting for the answer.
        if(order.isDirekt()){
            LocationManager service = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            //Check the status of the permissions
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                //Request permission
                this.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, ACCESS_COARSE_LOCATION_CODE);
                this.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION_CODE);
            }

            Location loc = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // No GPS fix yet: leave the time text as it is
            if (loc != null) {
                double distance;
                // For direction 1 the customer point is the to coordinates; for any other value it
                // is the from coordinates.
                if(order.direction == 1){
                    distance = distance(loc.getLatitude(), loc.getLongitude(), order.to_lat,
                            order.to_lon, "K");
                }else{

                    distance = distance(loc.getLatitude(), loc.getLongitude(), order.from_lat,
                            order.from_lon, "K");
                }
                // Always two decimals and at least one integer digit: 3.14159 becomes "3.14" and
                // 0.5 becomes "0.50".
                DecimalFormat df = new DecimalFormat("####0.00");

                time.setText("Direkt\nAvstånd till kund: " + df.format(distance)  + "km");
            }
        }

        TextView kombi = (TextView) findViewById(R.id.attributKombi);
        TextView p8 = (TextView) findViewById(R.id.attribut8p);
        TextView p6 = (TextView) findViewById(R.id.attribut6p);
        TextView bb = (TextView) findViewById(R.id.attributBb);
        TextView bk = (TextView) findViewById(R.id.attributBk);
        TextView bb1 = (TextView) findViewById(R.id.attributBb1);
        TextView bk1 = (TextView) findViewById(R.id.attributBk1);
        TextView hund = (TextView) findViewById(R.id.attributHund);
        TextView via = (TextView) findViewById(R.id.attributVia);
        TextView card = (TextView) findViewById(R.id.attributPaid);

        // car_type values 1, 2 and 3 each show one badge; any other value shows none.
        if (order.car_type == 1) {
            kombi.setVisibility(View.VISIBLE);
        }
        if (order.car_type == 2) {
            p6.setVisibility(View.VISIBLE);
        }
        if (order.car_type == 3) {
            p8.setVisibility(View.VISIBLE);
        }
        // When both chairs in a pair are set, the paired badge (bk1 or bb1) is shown instead of
        // the single one, so at most one badge per pair is visible.
        if (order.car_chair3 == 1 && order.car_chair2 == 1) {
            bk1.setVisibility(View.VISIBLE);
        }else if (order.car_chair3 == 1 || order.car_chair2 == 1) {
            bk.setVisibility(View.VISIBLE);
        }
        if (order.car_chair4 == 1 && order.car_chair1 == 1) {
            bb1.setVisibility(View.VISIBLE);
        }else if (order.car_chair4 == 1 || order.car_chair1 == 1) {
            bb.setVisibility(View.VISIBLE);
        }
        if (order.animal == 1) {
            hund.setVisibility(View.VISIBLE);
        }
        if (order.paid == 1){
            card.setVisibility(View.VISIBLE);
        }
        // The VIA badge depends on from_address only; a VIA in the to-address does not show it.
        if (order.from_address.contains("VIA")){
            via.setVisibility(View.VISIBLE);
        }
        TextView todayDate = (TextView) findViewById(R.id.dateInView);
        todayDate.setText("Tiden nu: " + getTodayDate());
    }

    /**
     * Current device time as "yyyy-MM-dd HH:mm", shown as the "Tiden nu" footer on every screen.
     */
    private String getTodayDate(){

        Date date = new Date();

        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

        return formatter.format(date);
    }
    /**
     * Formats a requested time stored as "yyyy-MM-dd HH:mm:ss". The date part is compared with
     * today and tomorrow, and the time is shown with a dot, so 14:05:00 becomes "Kl. 14.05" on a
     * second line.
     */
    private String getTodayTomorrow(String orderDate) {
        SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm", Locale.ENGLISH);
        Date d;
        try {
            // An unparsable or differently shaped string returns "" rather than throwing.
            d = datetimeFormat.parse(orderDate);
        } catch (ParseException e) {
            Log.w(TAG, "Unable to parse date:  " + orderDate);
            return "";
        }

        Date today = new Date();
        // Tomorrow is now plus 86,400,000 ms, the product 1000*60*60*24, which fits in an int.
        // Only its yyyy-MM-dd string is compared, so the time of day does not matter.
        Date tomorrow = new Date(today.getTime() + (1000 * 60 * 60 * 24));
        String sToday = dateFormat.format(today);
        String sTomorrow = dateFormat.format(tomorrow);
        String sReqTime = dateFormat.format(d);
        String sReqHour = timeFormat.format(d);
        // Dates are compared as formatted strings, both in the device time zone. A past date or
        // one two or more days ahead falls through to the unprefixed form.
        if (sReqTime.equals(sToday)) {
            return "Idag " + sReqTime + "\nKl. " + sReqHour;
        } else if (sReqTime.equals(sTomorrow)) {
            return "Imorgon " + sReqTime + "\nKl. " + sReqHour;
        } else {
            return sReqTime + "\nKl. " + sReqHour;
        }
    }

    /**
     * Extended view for an order the driver holds. Every field and button is gated by the server
     * reply from fetchData: status "open" reveals all fields and hides transfer and return;
     * otherwise each character of data is a '1'/'0' flag. Index 0 is the from address, 1 the to
     * address, 2 the name, 3 the phone, 4 the flight number, 5 transfer, 6 return, and 7 the SMS
     * button.
     */
    private void setExtendedViewOrder(){

        // Blocking HTTP call on the calling thread; its reply decides everything shown below.
        JsonReply jr = fetchData(order.order_id);

        try{
            transferDriver = order.transfer_driver;}
        catch (Exception e){
            transferDriver = 0;
        }

        setContentView(R.layout.activity_view_order_extended);

        TextView bookingNr = (TextView) findViewById(R.id.bookingnrValue);
        bookingNr.setText(String.valueOf(order.order_id));

        final Button smsButton = (Button) findViewById(R.id.Sms);

        // Example: with data "10011001" and a status other than "open", index 7 is '1', so SMS
        // appears only for a direct order.
        if((order.isDirekt() || jr.status.equals("open")) && jr.data.charAt(7) == '1'){
            smsButton.setVisibility(View.VISIBLE);
        } else {
            smsButton.setVisibility(View.INVISIBLE);
        }

        TextView from = (TextView) findViewById(R.id.fromValue);

        TextView viaLabel = (TextView) findViewById (R.id.VIALabel);
        TextView viaValue = (TextView) findViewById (R.id.viaValue);

        // The full from address is shown when the order is open or flag 0 is set; otherwise only
        // the area name is shown.
        if(jr.status.equals("open") || jr.data.charAt(0) == '1'){
            if(order.getFromAddress().contains("VIA")){
                // "A VIA B" splits into "A " and " B", and substring(1) drops the leading space of
                // the via part.
                String[] arr = order.getFromAddress().split("VIA");
                from.setText(arr[0]);
                viaValue.setText(arr[1].substring(1));
                viaLabel.setVisibility(View.VISIBLE);
                viaValue.setVisibility(View.VISIBLE);
            }else{
                from.setText(order.getFromAddress());
            }
        }else {
            from.setText(order.getFromArea());
        }

        // Tapping an address starts navigation only for direct or open orders; otherwise no
        // listener is attached.
        if(order.isDirekt() || jr.status.equals("open")){

            from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startWaze(order.getFromLat(), order.getFromLon());
                }
            });
        }

        TextView to = (TextView) findViewById(R.id.toValue);

        if(jr.status.equals("open") || jr.data.charAt(1) == '1'){
            if(order.getToAddress().contains("VIA")){
                String[] arr = order.getToAddress().split("VIA");
                to.setText(arr[0]);
                // The to-address writes the same viaValue field, so when both addresses contain
                // VIA the to-address's via part is the one left showing.
                viaValue.setText(arr[1].substring(1));
                viaLabel.setVisibility(View.VISIBLE);
                viaValue.setVisibility(View.VISIBLE);
            }else{
                to.setText(order.getToAddress());
            }
        }else{
            to.setText(order.getToArea());
        }

        if(order.isDirekt() || jr.status.equals("open")){

            to.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startWaze(order.getToLat(), order.getToLon());
                }
            });
        }

        TextView price = (TextView) findViewById(R.id.priceValue);
        price.setText(String.valueOf(order.getPrice()));

        TextView flygnummer = (TextView) findViewById(R.id.flygnummerValue);
        // Flight number uses flag 4; without it the field keeps its layout text.
        if ((jr.status.equals("open") || jr.data.charAt(4) == '1')){
            flygnummer.setText(order.flygnummer);
        }

        TextView time = (TextView) findViewById(R.id.timeValue);
        if (getTodayTomorrow(order.requested).contains("Idag") || getTodayTomorrow(order.requested).contains("Imorgon")) {
            time.setText(getTodayTomorrow(order.requested));
        }else {
            String date = getTodayTomorrow(order.requested).substring(0, 10);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date1 = formatter.parse(date);
                SimpleDateFormat day = new SimpleDateFormat("EEE");
                time.setText(swedishDay(day.format(date1)) + " " + getTodayTomorrow(order.requested));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        TextView phone = (TextView) findViewById(R.id.phoneValue);
        // Phone (flag 3) and name (flag 2) stay at their layout text unless allowed; the
        // historical check further down clears them again.
        if((jr.status.equals("open") || jr.data.charAt(3) == '1')){
            phone.setText(order.customer_phone);
        }

        TextView name = (TextView) findViewById(R.id.nameValue);
        if((jr.status.equals("open") || jr.data.charAt(2) == '1')) {
            name.setText(order.customer_name);
        }

        //Check if the information if it's a direkt order
        if(order.isDirekt()){
            // Same direct-order distance replacement as in setViewOrder, and it overwrites the
            // time text set above.
            LocationManager service = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            //Check the status of the permissions
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                //Request permission
                this.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, ACCESS_COARSE_LOCATION_CODE);
                this.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION_CODE);
            }

            Location loc = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // No GPS fix yet: leave the time text as it is
            if (loc != null) {
                double distance;
                if(order.direction == 1){
                    distance = distance(loc.getLatitude(), loc.getLongitude(), order.to_lat, order.to_lon, "K");
                }else{
                    distance = distance(loc.getLatitude(), loc.getLongitude(), order.from_lat, order.from_lon, "K");
                }

                DecimalFormat df = new DecimalFormat("####0.00");

                time.setText("Direkt\nAvstånd till kund: " + df.format(distance) + "km");
            }
        }

        TextView kombi = (TextView) findViewById(R.id.attributKombi);
        TextView p8 = (TextView) findViewById(R.id.attribut8p);
        TextView p6 = (TextView) findViewById(R.id.attribut6p);
        TextView bb = (TextView) findViewById(R.id.attributBb);
        TextView bk = (TextView) findViewById(R.id.attributBk);
        TextView bb1 = (TextView) findViewById(R.id.attributBb1);
        TextView bk1 = (TextView) findViewById(R.id.attributBk1);
        TextView hund = (TextView) findViewById(R.id.attributHund);
        TextView via = (TextView) findViewById(R.id.attributVia);
        TextView transferBtn = (TextView) findViewById(R.id.buttonTransfer);
        TextView returnBtn = (TextView) findViewById(R.id.buttonReturn);
        TextView card = (TextView) findViewById(R.id.attributPaid);

        if (order.car_type == 1) {
            kombi.setVisibility(View.VISIBLE);
        }

        if (order.car_type == 2) {
            p6.setVisibility(View.VISIBLE);
        }

        if (order.car_type == 3) {
            p8.setVisibility(View.VISIBLE);
        }

        if (order.car_chair3 == 1 && order.car_chair2 == 1) {
            bk1.setVisibility(View.VISIBLE);
        }else if (order.car_chair3 == 1 || order.car_chair2 == 1) {
            bk.setVisibility(View.VISIBLE);
        }

        if (order.car_chair4 == 1 && order.car_chair1 == 1) {
            bb1.setVisibility(View.VISIBLE);
        }else if (order.car_chair4 == 1 || order.car_chair1 == 1) {
            bb.setVisibility(View.VISIBLE);
        }

        if (order.animal == 1) {
            hund.setVisibility(View.VISIBLE);
        }

        if (order.from_address.contains("VIA")){
            via.setVisibility(View.VISIBLE);
        }

        if (order.paid == 1){
            card.setVisibility(View.VISIBLE);
        }

        // Direct or open orders never show transfer or return. For the others, flags 5 and 6
        // decide each button separately; for example, data "10011001" hides both.
        if(order.isDirekt()){
            transferBtn.setVisibility(View.INVISIBLE);
            returnBtn.setVisibility(View.INVISIBLE);
        }else if(jr.status.equals("open")){
            transferBtn.setVisibility(View.INVISIBLE);
            returnBtn.setVisibility(View.INVISIBLE);
        }else{
            if(jr.data.charAt(5) == '1'){
                transferBtn.setVisibility(View.VISIBLE);
            }else{
                transferBtn.setVisibility(View.INVISIBLE);
            }

            if(jr.data.charAt(6) == '1'){
                returnBtn.setVisibility(View.VISIBLE);
            }else{
                returnBtn.setVisibility(View.INVISIBLE);
            }
        }

        // This check must stay after the steps above because it overrides them. A historical order
        // loses its transfer, return and SMS buttons and its customer phone and name. The check
        // uses a new OrderManager rather than the app's instance.
        if(new OrderManager(t08App).isHistorisk(order)){
            transferBtn.setVisibility(View.INVISIBLE);
            returnBtn.setVisibility(View.INVISIBLE);
            phone.setText("");
            name.setText("");
            smsButton.setVisibility(View.INVISIBLE);
        }

        TextView todayDate = (TextView) findViewById(R.id.dateInExtView);
        todayDate.setText("Tiden nu: " + getTodayDate());

    }

    //Fetch information about if the order is open or not.
    //Return information about which field to hide
    private JsonReply fetchData(Integer... orders) {
        // Only the first vararg is used, and the caller always passes one id.
        int orderId = orders[0];

        Uri uri = new Uri.Builder()
                .scheme("http")
                .authority(t08App.getServerAddress())
                .path("mobile")
                .appendPath(t08App.getCode())
                .appendPath("isopen")
                .appendPath(String.valueOf(orderId))
                .build();

        return HttpUtils.getJsonReply(uri.toString());
    }

    public void backClicked(View v){


        this.finish();
    }
    public void sendSMS(View v) {
         // The number fetch runs in the background at the same time as the dialog. The SMS goes to
         // whatever smsNumber holds when Ja is tapped.
         new FetchSmsNumber(t08App).execute(new Integer[] {order.order_id});
        // prepare dialog box.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // set title
        builder.setTitle("");
        // set dialog message
        builder.setMessage("\ufffdr din kund har avbokat sin resa");
        builder.setPositiveButton("Ja",
                new OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        String sms = "Hej! \nKunden vill avboka sin resa med bookningsnummer:" + String.valueOf(order.order_id);
                        try{
                            // The request is only asked for here; sendTextMessage runs right after
                            // without waiting for the user's answer, and any exception ends in the
                            // toast below.
                            if (ContextCompat.checkSelfPermission(ViewOrder.this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED){
                             ViewOrder.this.requestPermission(Manifest.permission.SEND_SMS, SEND_SMS_CODE);
                            }

                            SmsManager smsManager = SmsManager.getDefault();

                            // No sent or delivery intents are given, so the toast only confirms
                            // that the send call returned.
                            smsManager.sendTextMessage(smsNumber, null, sms, null,  null);
                            Toast.makeText(getApplicationContext(), "SMS skickat till " + smsNumber, Toast.LENGTH_LONG).show();

                        } catch (Exception e)
                        {
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });

        builder.setNegativeButton("Nej",
                new OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
        // display dialog box
        builder.show();


    }

    /**
     * Confirmation step before taking an order; Ja passes the original view on to
     * takeOrderClicked.
     */
    public void areYouSure(final View v){
        // prepare the alert box
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // set title
        builder.setTitle("");
        // set dialog message
        builder.setMessage("\ufffdr du s\ufffdkert?");
        builder.setPositiveButton("Ja",
                new OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        takeOrderClicked(v);
                    }
                });

        builder.setNegativeButton("Nej",
                new OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
        // display dialog box
        builder.show();
    }

    public void takeOrderClicked(View v) {
        // The progress dialog is stored in the field so TakeOrderRequest can cancel it when the
        // request ends.
        dialog = ProgressDialog.show(this, "",
                "Tar best\ufffdllning, v\ufffdnta...", true);
        new TakeOrderRequest(this).execute(new Integer[] {order.order_id});
    }

    private class FetchSmsNumber extends AsyncTask<Integer, Void, Integer>{

        public FetchSmsNumber(Context context) {

        }

        @Override
        protected Integer doInBackground(Integer... orders) {
            Uri uri = new Uri.Builder()
                    .scheme("http")
                    .authority(t08App.getServerAddress())
                    .path("mobile")
                    .appendPath("telephone")
                    .build();

            JsonReply jr = HttpUtils.getJsonReply(uri.toString());
            // Written from the background thread before doInBackground returns; sendSMS reads it
            // later.
            smsNumber = jr.data;
            System.out.println("this is the number" + smsNumber);
            // data must be all digits, otherwise parseInt throws NumberFormatException on the
            // background thread. No onPostExecute reads the result.
            return Integer.parseInt(jr.data);


        }

    }

    /**
     * Maps an English or Swedish weekday abbreviation from "EEE" to a full Swedish day name.
     */
    public String swedishDay(String day){
        if (day.equals("Mon") || day.equals("m\ufffdn")) {
            return "M\ufffdndag";
        }
        if (day.equals("Tue") || day.equals("tis")){
            return "Tisdag";
        }
        if (day.equals("Wed") || day.equals("ons")){
            return "Onsdag";
        }
        if (day.equals("Thu") || day.equals("tors")){
            return "Torsdag";
        }
        if (day.equals("Fri") || day.equals("fre")){
            return "Fredag";
        }
        if (day.equals("Sat") || day.equals("l\ufffdr")){
            return "L\ufffdrdag";
        }
        if (day.equals("Sun") || day.equals("s\ufffdn")){
            return "S\ufffdndag";
        }else{
            // Any other abbreviation, for example from a third locale, is returned unchanged.
            return day;
        }
    }

    /**
     * Claims the order on the server. The outcome is one of three codes, and onPostExecute acts on
     * it on the UI thread.
     */
    private class TakeOrderRequest extends AsyncTask<Integer, Void, Integer> {
        public static final int ALL_OK = 1;
        public static final int ERROR = 2;
        public static final int ALREADY_TAKEN = 3;
        private Context context;

        public TakeOrderRequest(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Integer... orders) {
            int orderId = orders[0];

            Uri uri = new Uri.Builder()
                    .scheme("http")
                    .authority(t08App.getServerAddress())
                    .path("mobile")
                    .appendPath(t08App.getCode())
                    .appendPath("takeOrder")
                    .appendPath(String.valueOf(orderId))
                    .build();

            JsonReply jr = HttpUtils.getJsonReply(uri.toString());

            // "error" and any unknown status both map to ERROR, and "nok" means another driver
            // already has the order.
            if(jr.status.equals("error")){
                return ERROR;
            }else if(jr.status.equals("ok")) {
                // On "ok", data carries the updated order as JSON, and it is stored through the
                // singleton manager before the UI reloads it.
                Order newOrder = new Gson().fromJson(jr.data, Order.class);
                OrderManager.getInstance(t08App).updateOrder(newOrder);
                return ALL_OK;
            }else if(jr.status.equals("nok"))
            {
                return ALREADY_TAKEN;
            }else{
                return ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            // When the activity is finishing, the views and dialog are left alone, so the progress
            // dialog is not cancelled.
            if (isFinishing()) {
                return;
            }

            // Closes the progress dialog from takeOrderClicked before any result is shown.
            dialog.cancel();

            switch(result) {
                case ALL_OK:
                    // Reloads the stored copy so the rebuilt extended view, and its fresh
                    // fetchData call, use the taken order.
                    order = t08App.getOrderManager().getOrderById(order.order_id);
                    setExtendedViewOrder();
                    break;
                case ERROR:
                    Toast.makeText(getApplicationContext(), "Error talking to server", Toast.LENGTH_SHORT).show();
                    break;
                // The dialog's OK closes this activity through the Context that was passed in,
                // which is this activity.
                case ALREADY_TAKEN:

                    // prepare dialog box.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // set title
                    builder.setTitle("Ojd\ufffd!");
                    // set dialog message

                    builder.setMessage("Den best\ufffdllningen \ufffdr redan tagen av en annan f\ufffdrare");

                    builder.setNeutralButton("OK",
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    ((Activity)context).finish();
                                }
                            });
                    // display dialog box
                    builder.show();
                    break;
            }
        }
    }
        /**
         * After confirmation, asks the server to pass the order on to another driver; no progress
         * dialog is shown.
         */
        public void transferOrderClicked(View v){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // set title
            builder.setTitle("Skicka Vidare!!!");
            // set dialog message
            builder.setMessage("Best\ufffdllninger kommer tillbaka till dig ifall ingen chauff\ufffdr som tar \ufffdver.");
            builder.setPositiveButton("Ja",
                    new OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            new TransferOrderRequest(t08App).execute(new Integer[] {order.order_id});
                        }
                    });

            builder.setNegativeButton("Nej",
                    new OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    });
            // display dialog box
            builder.show();
        }

    private class TransferOrderRequest extends AsyncTask<Integer, Void, Integer> {
        public static final int ALL_OK = 1;
        public static final int ERROR = 2;

        public TransferOrderRequest(Context context) {
        }

        @Override
        protected Integer doInBackground(Integer... orders) {
            int orderId = orders[0];

            Uri uri = new Uri.Builder()
                    .scheme("http")
                    .authority(t08App.getServerAddress())
                    .path("mobile")
                    .appendPath(t08App.getCode())
                    .appendPath("transferOrder")
                    .appendPath(String.valueOf(orderId))
                    .build();

            JsonReply jr = HttpUtils.getJsonReply(uri.toString());

            // Any status other than "ok", including an unknown one, becomes ERROR.
            if(jr.status.equals("error")){
                return ERROR;
            }else if(jr.status.equals("ok")) {
                return ALL_OK;
            }else{
                return ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (isFinishing()) {
                return;
            }

            switch(result) {
                case ALL_OK:
                    // On success the order is dropped from local storage and the screen closes; on
                    // error the driver stays on it.
                    OrderManager.getInstance(t08App).removeOrder(order);
                    finish();
                    break;
                case ERROR:
                    Toast.makeText(getApplicationContext(), "Inget vidarebifordringskredit kvar.", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * After confirmation, asks the server to return the order through ReturnOrderRequest.
     */
    public void returnOrderClicked(View v){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // set title
        builder.setTitle("Returnera bokning!!!");
        // set dialog message
        builder.setMessage("Lämna körningen tillbaka till växel, avgift tillkommer");
        builder.setPositiveButton("Ja",
                new OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        new ReturnOrderRequest(t08App).execute(new Integer[] {order.order_id});
                    }
                });

        builder.setNegativeButton("Nej",
                new OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
        // display dialog box
        builder.show();
    }

    /**
     * Same flow as TransferOrderRequest but against the returnOrder path; it shows the same error
     * toast text.
     */
    private class ReturnOrderRequest extends AsyncTask<Integer, Void, Integer> {
        public static final int ALL_OK = 1;
        public static final int ERROR = 2;

        public ReturnOrderRequest(Context context) {
        }

        @Override
        protected Integer doInBackground(Integer... orders) {
            int orderId = orders[0];

            Uri uri = new Uri.Builder()
                    .scheme("http")
                    .authority(t08App.getServerAddress())
                    .path("mobile")
                    .appendPath(t08App.getCode())
                    .appendPath("returnOrder")
                    .appendPath(String.valueOf(orderId))
                    .build();

            JsonReply jr = HttpUtils.getJsonReply(uri.toString());

            if(jr.status.equals("error")){
                return ERROR;
            }else if(jr.status.equals("ok")) {
                return ALL_OK;
            }else{
                return ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (isFinishing()) {
                return;
            }

            switch(result) {
                case ALL_OK:
                    // On success the order is removed locally and the activity closes.
                    OrderManager.getInstance(t08App).removeOrder(order);
                    finish();
                    break;
                case ERROR:
                    Toast.makeText(getApplicationContext(), "Inget vidarebifordringskredit kvar.", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * navTo and navFrom start navigation to the order's destination or its pickup point; their
     * View argument is not read.
     */
    public void navTo(View v){
        startWaze(order.getToLat(), order.getToLon());
    }

    public void navFrom(View v){
        startWaze(order.getFromLat(), order.getFromLon());
    }
    public void startWaze(double lat, double lon){
        try
        {
            String url = "waze://?ll=" + lat + "," + lon + "&navigate=yes";
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            startActivity( intent );
        }
        catch ( ActivityNotFoundException ex )
        {
            // The store Intent is not guarded, so startActivity throws again if nothing handles
            // market: URLs.
            Intent intent =
                    new Intent( Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=com.waze" ) );
            startActivity(intent);
        }
    }

    /**
     * Confirms and then runs CancelOrder for the current order.
     */
    public void cancelOrderClicked(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // set title
        builder.setTitle("Avbryt best\ufffdllning?");
        // set dialog message
        builder.setMessage("Best\ufffdllningen kommer inte komma tillbaka till dig eller annan f\ufffdrare.");
        builder.setPositiveButton("Ja",
                new OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        new CancelOrder(t08App).execute(new Integer[] {order.order_id});
                    }
                });

        builder.setNegativeButton("Nej",
                new OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
        // display dialog box
        builder.show();
    }

    /**
     * Cancel task whose success path removes the order locally and finishes the activity.
     */
    private class CancelOrder extends AsyncTask<Integer, Void, Integer> {
        public static final int ALL_OK = 1;
        public static final int ERROR = 2;

        public CancelOrder(Context context) {
        }

        @Override
        protected Integer doInBackground(Integer... orders) {
            int orderId = orders[0];

            // Calls the same transferOrder path that TransferOrderRequest uses.
            Uri uri = new Uri.Builder()
                    .scheme("http")
                    .authority(t08App.getServerAddress())
                    .path("mobile")
                    .appendPath(t08App.getCode())
                    .appendPath("transferOrder")
                    .appendPath(String.valueOf(orderId))
                    .build();

            JsonReply jr = HttpUtils.getJsonReply(uri.toString());

            if(jr.status.equals("error")){
                return ERROR;
            }else if(jr.status.equals("ok")) {
                return ALL_OK;
            }else{
                return ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (isFinishing()) {
                return;
            }

            switch(result) {
                case ALL_OK:
                    OrderManager.getInstance(t08App).removeOrder(order);
                    finish();
                    break;
                case ERROR:
                    Toast.makeText(getApplicationContext(), "Error talking to server", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Great-circle distance by the spherical law of cosines, in degrees of arc turned into miles.
     * The unit then scales miles to km for "K" or nautical miles for "N".
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {

        double theta = lon1 - lon2;
        // Cosine of the central angle between the two points; acos below gives the angle itself.
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // One degree of arc is 60 nautical miles, and 1.1515 turns that into statute miles. Two
        // points one degree apart on a meridian give 69.09 miles, which becomes 111.19 km with
        // "K".
        dist = dist * 60 * 1.1515;

        // Reference comparison: callers pass the literal "K", which is the same interned instance
        // as this literal, so the km branch is taken. Any other unit leaves the value in miles.
        if (unit == "K") {
            dist = dist * 1.609344;
        } else if (unit == "N") {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    /**
     * Degrees to radians, because Math.sin and Math.cos take radians; 180 becomes π.
     */
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    //Request permission from the user
    private void requestPermission(final String i_permission, final int i_code){
        // When Android says a rationale should be shown (the user denied this permission before),
        // a dialog comes first and its ok button asks again. Otherwise the system prompt is shown
        // directly. The answer arrives later, and no result callback is overridden here.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                i_permission)) {

            new AlertDialog.Builder(this)
                    .setTitle("Permission needed")
                    .setMessage("This permission is needed because of this and that")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Request permission again
                            ActivityCompat.requestPermissions(ViewOrder.this, new String[] {i_permission}, i_code);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User canceled the dialog
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
        else {
            //Request permission for the first time
            ActivityCompat.requestPermissions(this, new String[] {i_permission}, i_code);
        }
    }
}
