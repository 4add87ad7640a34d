/*
 * Lists in-app products and handles purchases through BillingController. onCreate fills the list
 * from the static purchaseList and configures billing. It then registers an observer whose
 * callbacks forward to this activity's methods and asks whether billing and subscriptions are
 * supported. Tapping a row requests that product, and each purchase state change makes
 * updateOwnedItems record a bought remove-ads item as the removeAds preference and redraw the
 * list. The refresh menu item asks for earlier transactions to be restored.
 */
package com.mellevia.bruel.igag;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class InAppPurchasesActivity extends SherlockActivity{

	ListView listView;
	InAppAdapter adapter;
	boolean adsRemoved;
	/**
	 * Same preferences file name as in GoOfflineActivity; here it holds the removeAds flag.
	 */
	public static final String PREFS_NAME = "iGagPrefs";
	
	/**
	 * Static product catalogue filled by an instance initializer on an anonymous ArrayList
	 * subclass, which is why that subclass declares serialVersionUID. List row positions map
	 * directly to indexes here.
	 */
	public static final ArrayList<Purchase> purchaseList = new ArrayList<Purchase>() {
		private static final long serialVersionUID = 1L;

	    {
	    	add(new Purchase("com.mellevia.bruel.igag.removeads", "Remove Advertisements", "$0.99"));
	    }
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.animator.animation_enter2, R.animator.animation_leave2);
	}
	
	/**
	 * Set in onCreate, so restoreTransactions works only after onCreate has run.
	 */
	private AbstractBillingObserver mBillingObserver;

	private void restoreTransactions() {
		// Restores past transactions only while the observer has not yet recorded a restore, so
		// refresh taps after that show no toast and send no request.
		if (!mBillingObserver.isTransactionsRestored()) {
			BillingController.restoreTransactions(this);
			Toast.makeText(InAppPurchasesActivity.this, "Restoring Transactions", Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position indexes purchaseList directly, which matches because the
				// adapter draws its rows from the same list in the same order.
				BillingController.requestPurchase(InAppPurchasesActivity.this, purchaseList.get(position).getPackageName(), true, null);
			}
		});
		
		adapter = new InAppAdapter(this);
		listView.setAdapter(adapter);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_bg));
	    actionBar.setTitle("In-App Purchases");
		
		BillingController.setConfiguration(new BillingController.IConfiguration() {
			
			@Override
			public byte[] getObfuscationSalt() {
				// placeholder salt
				return new byte[20];
			}
			
			@Override
			public String getPublicKey() {
				return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			}
		});
		
		// Each billing callback is only forwarded to the method of the same name on this activity,
		// where the handling lives.
		mBillingObserver = new AbstractBillingObserver(this) {
			@Override
			public void onBillingChecked(boolean supported) {
				InAppPurchasesActivity.this.onBillingChecked(supported);
			}
			@Override
			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
				InAppPurchasesActivity.this.onPurchaseStateChanged(itemId, state);
			}
			@Override
			public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
				InAppPurchasesActivity.this.onRequestPurchaseResponse(itemId, response);
			}
			@Override
			public void onSubscriptionChecked(boolean supported) {
				InAppPurchasesActivity.this.onSubscriptionChecked(supported);
			}
		};
		BillingController.registerObserver(mBillingObserver);
		// The answers come back through onBillingChecked and onSubscriptionChecked, and both leave
		// the result unused.
		BillingController.checkBillingSupported(this);
		BillingController.checkSubscriptionSupported(this);
		
		
	}
	public void onBillingChecked(boolean supported) {
	}
	
	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		Log.i("billing", "onPurchaseStateChanged() itemId: " + itemId);
		// A change to any item triggers a full rescan of stored transactions instead of handling
		// itemId alone.
		updateOwnedItems();
	}
	
	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
		// On an error response the billing support check is run again. Other responses need no
		// action here.
		if (response == BillingRequest.ResponseCode.RESULT_ERROR) {
			BillingController.checkBillingSupported(this);
		}
	}
	
	public void onSubscriptionChecked(boolean supported) {
	}
	
	/**
	 * Walks every stored transaction. A PURCHASED one whose productId contains the remove-ads id
	 * sets adsRemoved and commits removeAds=true to the private preferences (mode 0).
	 * notifyDataSetChanged then makes getView redraw row 0 with the saved flag.
	 */
	private void updateOwnedItems(){
		List<Transaction> transactions = BillingController.getTransactions(this);
		List<String> ownedItems = new ArrayList<String>();
		for (Transaction t : transactions) {
			if (t.purchaseState == Transaction.PurchaseState.PURCHASED) {
				ownedItems.add(t.productId);
				if(t.productId.contains("com.mellevia.bruel.igag.removeads")){
					adsRemoved = true;
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putBoolean("removeAds", true);
				    editor.commit();
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        getSupportMenuInflater().inflate(R.menu.refresh, menu);
	        return true;
	    }
	 
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean retVal = true;
	        switch(item.getItemId()) {
	            case android.R.id.home:
	                finish();
	                overridePendingTransition(R.animator.animation_enter2, R.animator.animation_leave2);
	                break;
	            case R.id.menu_refresh:
	            	restoreTransactions();
	            	break;
	            default:
	                retVal = super.onOptionsItemSelected(item);
	        }
	    	return retVal;
	    }
	 
	 @Override
	 protected void onDestroy() {
		super.onDestroy();
	 }
	    
	 /**
	  * Holds a row's two text views so a recycled row can skip findViewById.
	  */
	 public static class InAppViewHolder {
	        public TextView purchaseName;
	        public TextView purchasePrice;
	    }
	 
	 /**
	  * Rows are read from purchaseList by position, and getCount returns its size. The array
	  * passed to super is only used by the constructor.
	  */
	 class InAppAdapter extends ArrayAdapter {
			Activity context;

			InAppAdapter(Activity context) {
				super(context, R.layout.inapp, purchaseList.toArray());
				this.context = context;
			}
			
			@Override
			public int getCount(){
				return purchaseList.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View item = convertView;
				InAppViewHolder holder = null;

				// A new row is inflated only when no recycled view is given. Its holder is stored
				// as the view's tag and read back on reuse.
				if (item == null) {
					LayoutInflater inflater = context.getLayoutInflater();
					item = inflater.inflate(R.layout.inapp_row, null);

					holder = new InAppViewHolder();
					holder.purchaseName = (TextView) item.findViewById(R.id.purchaseName);
					holder.purchasePrice = (TextView) item.findViewById(R.id.purchasePrice);

					item.setTag(holder);
				} else {
					holder = (InAppViewHolder) item.getTag();
				}
				
				Object obj = purchaseList.get(position);
				// A row is filled only when the element's runtime class name contains "Purchase";
				// otherwise the view is returned as it was.
				if(obj.getClass().getName().toString().contains("Purchase")) {
					Purchase inApp = (Purchase) obj;
					holder.purchaseName.setText(inApp.getName());
					holder.purchasePrice.setText(inApp.getPrice());
					
					// Row 0 is the remove-ads product. Once the saved removeAds flag is true, its
					// price is replaced by a green "Enabled".
					if(position == 0){
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
						boolean hasPurchased = settings.getBoolean("removeAds", false);
						if(hasPurchased){
							holder.purchasePrice.setText("Enabled");
							holder.purchasePrice.setTextColor(Color.GREEN);
						}
					}
					
				}
				
				return item;
			}
		}
}
