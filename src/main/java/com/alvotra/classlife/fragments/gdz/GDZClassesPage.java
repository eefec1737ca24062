/*
 * Shows a list that is either a country list fetched from the server or a fixed list of school
 * classes, and routes the user onward when an item is tapped. The mode, the parent item and the
 * navigation origin come from the fragment arguments, and a saved instance state can replace them.
 * Country mode starts its request in onResume and fills the adapter when the response arrives.
 * onStop cancels that request. A tap on a country passes false as the country flag to
 * openGDZClassPage. A tap on a class saves a book record and opens the subjects page when the
 * network is available.
 */
package com.alvotra.classlife.fragments.gdz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.entities.Book;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.GDZ;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.helpers.GDZAdapter;
import com.alvotra.classlife.helpers.GDZManager;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GDZClassesPage extends BaseFragment {
	
	private static final String TAG = GDZClassesPage.class.getName();
	
	private BaseActivity act;
	
	private ComingFrom comingFrom;
	
	private RequestHandle req;
	
	private GDZAdapter adapter;
	
	private View mProgressBarBlock;
	
	/**
	 * True means the list is filled from the server in onResume; false means eleven classes are
	 * built locally in onViewCreated.
	 */
	private boolean isCountryPage = false;
	
	/**
	 * Its title becomes the action bar title in onCreate, and in class mode its id is copied onto
	 * the chosen class as the country id.
	 */
	private GDZ parentGDZ;
	
	/**
	 * comingFrom is stored by ordinal, so reordering the ComingFrom constants would change how
	 * already stored fragments decode it.
	 */
	public static GDZClassesPage newInstance(GDZ prentGDZ, boolean isCountry, ComingFrom comFrom) {
		
		GDZClassesPage frag = new GDZClassesPage();
		Bundle args = new Bundle();
		args.putParcelable("parentGDZ", prentGDZ);
		args.putBoolean("isCountryPage", isCountry);
		args.putInt("comingFrom", comFrom.ordinal());
		frag.setArguments(args);
		HLog.i(TAG, "IS_COUNTRY:" + isCountry);
		return frag;
	}
	
	public static String getFragName() {
		
		return "GDZClassesPage";
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    parentGDZ = (GDZ) getArguments().getParcelable("parentGDZ");
	    isCountryPage = getArguments().getBoolean("isCountryPage", false);
	    // A missing entry reads as 0 and maps to the first ComingFrom constant.
	    comingFrom = ComingFrom.values()[getArguments().getInt("comingFrom", 0)];
	    
	    //Restore country page from here
	    if (parentGDZ == null && savedInstanceState != null) {
	    	GDZ savedGdz = savedInstanceState.getParcelable("parentGDZ");
	    	if (savedGdz != null) {
	    		isCountryPage = savedInstanceState.getBoolean("isCountryPage", false);
	    		parentGDZ = savedGdz;
	    	}
	    }
	    
	    // A saved origin always overrides the one from the arguments.
	    if (savedInstanceState != null) {
	    	comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", 0)];
	    }
	    
	    act = (BaseActivity)getActivity();
	    // The static app field is set lazily here, and onResume and the click handler use it
	    // without a null check.
	    if(ClassPage.app == null)
	    	ClassPage.app = (ClassmateApplication)act.getApplication();
        // A null parentGDZ or a missing action bar only skips the title, because the exception is
        // printed and swallowed.
        try {
        	ClassPage.app.buildActionBar(act, true, false);
	        act.getSupportActionBar().setSubtitle(null);
	        act.getSupportActionBar().setTitle(parentGDZ.getTitle());
        } catch (Exception e) {
	        e.printStackTrace();
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gdz_general_layout, container, false);
		
	    return view;
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    
	    // Unlike onCreate, this applies the saved parent item even when the arguments already had
	    // one.
	    if (savedInstanceState != null) {
	    	GDZ savedGdz = savedInstanceState.getParcelable("parentGDZ");
	    	if (savedGdz != null) {
	    		isCountryPage = savedInstanceState.getBoolean("isCountryPage", false);
	    		parentGDZ = savedGdz;
	    	}
	    }
	    
	    mProgressBarBlock = getView().findViewById(R.id.progress_bar_block);	
	    
	    ArrayList<GDZ> classes = new ArrayList<GDZ>();
	    //If we need to change Classes list:
	    if (!isCountryPage) {
	    	// The loop runs for i from 1 to 11, so it creates 11 entries; for example i = 5 gives
	    	// id 5 and a title of "5 " plus the class string. In country mode the list stays empty
	    	// until the server responds.
	    	for (int i = 1; i < 12; i++) {
	    		classes.add(new GDZ(i, Integer.toString(i) + " " + getString(R.string.a_class)));
	    	}
	    }

	    
	    adapter = new GDZAdapter(this, classes, getView().findViewById(R.id.progress_bar_block), comingFrom, false);
	    final ListView classesList = (ListView)getView().findViewById(R.id.gdzSimpleList);
	    classesList.setSelector(R.drawable.simple_button_selector);
	    classesList.setAdapter(adapter);
	    classesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GDZ gdz = ((GDZAdapter)classesList.getAdapter()).getItem(position);
				HLog.d(TAG, "Pressed Class:" + gdz);
				
				if (isCountryPage) {
					
					Amplitude.getInstance().logEvent("countryGdz92");
					
					act.openGDZClassPage(gdz, false, comingFrom);
					
				} else {//class selected, now a subject list can be reachable
					
					
					// The book is saved before the network check, so it is stored even when the
					// subjects page cannot open.
					GDZManager.getInstance().saveBook(act.getApplicationContext(), new Book(gdz.getId(), "", 0));
					
					Amplitude.getInstance().logEvent("classGdz93");
					        					        				        					        					        						
					if (NetworkUtils.isNetworkAvailable(act)) {
						// This mutates the adapter's own item object before passing it on.
						gdz.setCountryId(parentGDZ.getId());
						act.openSubjectsPage(gdz, comingFrom);
					} else {
						ClassPage.app.showMessage(act, getString(R.string.enter_to_net));
					}
					
				}
				
				
				
			}
		});

    }
	
	@Override
	public void onResume() {
	    super.onResume();
	   
	    // This runs on every resume and replaces the title set in onCreate with a mode-specific
	    // one.
	    ClassPage.app.buildActionBar(act, true, false);
	    
		if (isCountryPage) {
			
			// The activity-wide level marker is 1 for the country list and 2 for the class list.
			act.currGDZSubClassNum = 1;
			
			act.getSupportActionBar().setTitle(getString(R.string.gdz_text));
			
			if (NetworkUtils.isNetworkAvailable(act)) {
				
				//Get potential countries list
				String url = String.format(Locale.US, "%1$s?token=%2$s", 
						"https://app.example/api/library", ClassPage.app.getUser_2().getUserToken());
				// The token is left out of the log
				HLog.d(TAG, "GET_COUNTRIES url:" + url.split("\\?")[0]);
				
				ClassPage.app.showProgressBar(act, mProgressBarBlock, true);
				
				// The handle is kept so onStop can cancel it. Each resume starts a fresh request.
				req = ClassPage.app.getHttpClient().get(act, url, new JsonRespHandler() {

				    @Override
				    public void onFail(int statusCode, String error) {

				    	HLog.d(TAG, "GET_COUNTRIES fail, statusCode:" + statusCode + " ErrResp:" + error);
				    	ClassPage.app.showProgressBar(act, mProgressBarBlock, false);
				    	ClassPage.app.showMessage(act, error);
				    }

				    @Override
				    public void onCancel() {

				    	HLog.d(TAG, "GET_COUNTRIES is cancelled!");
				    	ClassPage.app.showProgressBar(act, mProgressBarBlock, false);
				    }

				    @Override
				    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				    	HLog.d(TAG, "GET_COUNTRIES:" + response.toString());
				    	ClassPage.app.showProgressBar(act, mProgressBarBlock, false);
				    	
				    	// When an "errors" object is present, nothing is shown beyond hiding the
				    	// progress bar.
				    	JSONObject errorsObj = response.optJSONObject("errors"); 
						if (errorsObj == null) {
				    		
				    		JSONArray subjectsJSon = response.optJSONArray("countries"); 
					        try {
					        	// A parse failure is only printed, and the adapter keeps its
					        	// previous data.
					        	adapter.setNewData(JsonUtils.parseGDZSubjects(subjectsJSon));
					        } catch (Exception e) {
					        	e.printStackTrace();
							}
				    	} 
				    }
				});
				
			} else {
				ClassPage.app.showMessage(act, getString(R.string.enter_to_net));
			}		
			
		} else {
			
			act.currGDZSubClassNum = 2;
			
			act.getSupportActionBar().setTitle(getString(R.string.select_the_class));
			
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// These keys mirror the argument keys so that onCreate and onViewCreated can read either
		// bundle the same way.
		outState.putParcelable("parentGDZ", parentGDZ);
		outState.putBoolean("isCountryPage", isCountryPage);
		outState.putInt("comingFrom", comingFrom.ordinal());
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    
	    // Cancelling stops a late response from updating views after the fragment stops. The
	    // onCancel callback hides the progress bar.
	    stopReq(req);
	}
	
	private void stopReq(RequestHandle request) {
		
		// req is null when no request was ever started, which happens in class mode or when
		// offline.
		if (request != null) {
			request.cancel(true);
		}
	}
	
	
}
