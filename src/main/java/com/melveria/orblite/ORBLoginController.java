/*
 * Builds the login screen from R.layout.login and wires its login and info buttons. On login, all
 * three fields must be non-empty. The keyboard is then hidden, the description is saved through
 * the model, the opid and password go into model fields, and the activity is asked to start the
 * web request. The context must be an ORBLite, since the listeners cast it both to ORBLite and to
 * ORBViewManager. reloadContent resets the fields for a new login, and refreshView rebuilds the
 * layout while keeping the typed text.
 */
package com.melveria.orblite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class ORBLoginController {
    /**
     * Also serves as the activity the listeners call back into, so it has to be an ORBLite.
     */
    Context context;
    /**
     * Replaced by refreshView, so callers must read it after any refresh before showing it.
     */
    public View view;
    EditText descriptionField;
    EditText opidField;
    EditText passwordField;
    Button loginButton;
    Button infoButton;
    
    public ORBLoginController(Context c) {
        context = c;
        view =  ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.login, null);
        descriptionField = (EditText)view.findViewById(R.id.description);
        opidField = (EditText)view.findViewById(R.id.opid);
        passwordField = (EditText)view.findViewById(R.id.password); 
        loginButton = (Button)view.findViewById(R.id.login);
        loginButton.setOnClickListener(loginListener);        
        infoButton = (Button)view.findViewById(R.id.info);
        infoButton.setOnClickListener(infoListener);           
    }
    
    /**
     * The old fields' text is read before the fields are reassigned; reversed, it would read the
     * new, empty fields. The description is always copied; opid and password only when non-empty.
     */
    public void refreshView() {
        view =  ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.login, null);
        String d = descriptionField.getText().toString();
        String op = opidField.getText().toString();
        String pass = passwordField.getText().toString();
        
        descriptionField = (EditText)view.findViewById(R.id.description);
        opidField = (EditText)view.findViewById(R.id.opid);
        passwordField = (EditText)view.findViewById(R.id.password);
        
        descriptionField.setText(d);
        if (op != null && op.length() > 0) opidField.setText(op);
        if (pass != null && pass.length() > 0) passwordField.setText(pass);
        
        // The buttons are new objects, so the listeners must be attached again; the listeners read
        // the field references at click time and so follow the current layout.
        loginButton = (Button)view.findViewById(R.id.login);
        loginButton.setOnClickListener(loginListener);          
        
        infoButton = (Button)view.findViewById(R.id.info);
        infoButton.setOnClickListener(infoListener);         
    }
    
    /**
     * A saved description fills the field and moves focus to opid; with none, focus stays on the
     * description. Opid and password are always cleared.
     */
    void reloadContent() {
        String descript = ORBModel.theModel().deviceDescription();
        if (descript != null && descript.length() > 0) {
            descriptionField.setText(descript); 
            opidField.requestFocus();
        } else {
            descriptionField.requestFocus();
        }
        opidField.setText("");
        passwordField.setText("");
    }
    
    private View.OnClickListener infoListener = new View.OnClickListener() {
        public void onClick(View v) {
            ((ORBLite)context).showAlertWithText("The device description is how this device will be listed on the ORB Mobile management page.  If you are registering multiple devices, pick descriptions that will make it easy to tell them apart.");
        }
    };    
    
    private View.OnClickListener loginListener = new View.OnClickListener() {
        public void onClick(View v) {
            String description = descriptionField.getText().toString();
            String opid = opidField.getText().toString();
            String password = passwordField.getText().toString();
            // Only length is checked, so a single space passes as a value.
            if (description.length() > 0 && opid.length() > 0 && password.length() > 0) {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the token of the view's window to close any soft keyboard before the screen
                // changes.
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                // Saved to preferences before the request starts, because postString reads the
                // description back from there.
                ORBModel.theModel().setDeviceDescription(description);
                ORBModel.theModel().userIdentifier = opid;
                ORBModel.theModel().userPassword = password;
                ((ORBViewManager)context).webserviceRequestShouldStart();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Please enter a device description, opid and password to continue.")
                       .setCancelable(false)
                       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               dialog.cancel();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();                 

            }
        }
    };
}
