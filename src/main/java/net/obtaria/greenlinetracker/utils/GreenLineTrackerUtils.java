package net.obtaria.greenlinetracker.utils;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Property;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.transit.realtime.GtfsRealtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;

import net.obtaria.greenlinetracker.BuildConfig;
import net.obtaria.greenlinetracker.Constants;
import net.obtaria.greenlinetracker.interfaces.LatLngInterpolator;
import net.obtaria.greenlinetracker.models.CorrectedStop;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Helpers shared by the screens and the alarm service.
 */
public class GreenLineTrackerUtils {

	public static class Network {
		public static boolean isNetworkConnected(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
	}

	/**
	 * The endpoints are read from the system properties mbta.api.url and mbta.gtfs.url at each
	 * call, and default to the MBTA's own addresses.
	 */
	public static class RetrofitHelper {
		public static final String API_URL_SETTING = "mbta.api.url";
		public static final String GTFS_URL_SETTING = "mbta.gtfs.url";

		/**
		 * JSON through Gson into the models; every request carries the API key and format=json.
		 */
		public static RestAdapter getRestAdapter() {
			return new RestAdapter.Builder()
					.setEndpoint(System.getProperty(API_URL_SETTING, Constants.MBTA_API_URL))
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade request) {
							request.addQueryParam(Constants.MBTA_API_KEY_PARAM, BuildConfig.MBTA_API_KEY);
							request.addQueryParam(Constants.MBTA_FORMAT_PARAM, Constants.MBTA_FORMAT);
						}
					})
					.build();
		}

		/**
		 * The GTFS-realtime feed is protocol buffers, decoded into FeedMessage.
		 */
		public static RestAdapter getGTFSRestAdapter() {
			return new RestAdapter.Builder()
					.setEndpoint(System.getProperty(GTFS_URL_SETTING, Constants.MBTA_GTFS_URL))
					.setConverter(new FeedMessageConverter())
					.build();
		}

		private static class FeedMessageConverter implements Converter {
			@Override
			public Object fromBody(TypedInput body, Type type) throws ConversionException {
				try {
					return GtfsRealtime.FeedMessage.parseFrom(body.in());
				} catch (IOException e) {
					throw new ConversionException(e);
				}
			}

			@Override
			public TypedOutput toBody(Object object) {
				return new TypedByteArray("application/x-protobuf", ((GtfsRealtime.FeedMessage) object).toByteArray());
			}
		}
	}

	public static class Ads {
		/**
		 * Shows the banner or takes it out of the layout; a null view is left alone.
		 */
		public static void showAds(AdView adView, boolean show) {
			if (adView != null) {
				adView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Platform positions of the line's stops. A stop found here is trackable: alarms and distances
	 * use these coordinates.
	 */
	public static class MBTA {
		// direction 0 stop id, direction 1 stop id, name, latitude, longitude
		private static final Object[][] PLATFORMS = {
				{"70061", "70061", "Alewife", 42.3954, -71.1425},
				{"70063", "70064", "Davis", 42.3967, -71.1218},
				{"70065", "70066", "Porter", 42.3884, -71.1191},
				{"70067", "70068", "Harvard", 42.3734, -71.1189},
				{"70069", "70070", "Central", 42.3651, -71.1036},
				{"70071", "70072", "Kendall/MIT", 42.3625, -71.0862},
				{"70073", "70074", "Charles/MGH", 42.3612, -71.0706},
				{"70075", "70076", "Park Street", 42.3564, -71.0624},
				{"70077", "70078", "Downtown Crossing", 42.3555, -71.0603},
				{"70079", "70080", "South Station", 42.3522, -71.0552},
				{"70081", "70082", "Broadway", 42.3426, -71.0569},
				{"70083", "70084", "Andrew", 42.3302, -71.0570},
				{"70085", "70086", "JFK/Umass Ashmont", 42.3207, -71.0524},
				{"70087", "70088", "Savin Hill", 42.3113, -71.0533},
				{"70089", "70090", "Fields Corner", 42.3001, -71.0617},
				{"70091", "70092", "Shawmut", 42.2931, -71.0657},
				{"70093", "70094", "Ashmont", 42.2843, -71.0638},
				{"70095", "70096", "JFK/Umass Braintree", 42.3204, -71.0520},
				{"70097", "70098", "North Quincy", 42.2753, -71.0296},
				{"70099", "70100", "Wollaston", 42.2666, -71.0203},
				{"70101", "70102", "Quincy Center", 42.2518, -71.0054},
				{"70103", "70104", "Quincy Adams", 42.2334, -71.0071},
				{"70105", "70105", "Braintree", 42.2079, -71.0011}};

		public static HashMap<String, CorrectedStop> getCorrectedWestboundStops() {
			return getCorrectedStops(0);
		}

		public static HashMap<String, CorrectedStop> getCorrectedEastboundStops() {
			return getCorrectedStops(1);
		}

		private static HashMap<String, CorrectedStop> getCorrectedStops(int direction) {
			HashMap<String, CorrectedStop> stops = new HashMap<>();
			for (Object[] platform : PLATFORMS) {
				String stopId = (String) platform[direction];
				stops.put(stopId, new CorrectedStop(stopId, (String) platform[2], (Double) platform[3], (Double) platform[4]));
			}
			return stops;
		}
	}

	public static class IO {
		public static String getInputStreamAsString(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	public static class GoogleMapsUtils {
		/**
		 * The train icon with the arrow drawn over its centre, turned to the bearing in degrees.
		 */
		public static BitmapDescriptor getMarker(Context context, int trainDrawable, int arrowDrawable, float bearing) {
			Bitmap train = BitmapFactory.decodeResource(context.getResources(), trainDrawable);
			Bitmap arrow = BitmapFactory.decodeResource(context.getResources(), arrowDrawable);
			Bitmap marker = train.copy(Bitmap.Config.ARGB_8888, true);
			Matrix matrix = new Matrix();
			matrix.postRotate(bearing, arrow.getWidth() / 2f, arrow.getHeight() / 2f);
			matrix.postTranslate((marker.getWidth() - arrow.getWidth()) / 2f, (marker.getHeight() - arrow.getHeight()) / 2f);
			new Canvas(marker).drawBitmap(arrow, matrix, null);
			return BitmapDescriptorFactory.fromBitmap(marker);
		}

		public static class MarkerAnimation {
			/**
			 * Moves the marker from where it is to the final position; the caller sets the duration
			 * and starts it.
			 */
			public static ObjectAnimator getMarkerAnimator(Marker marker, LatLng finalPosition, final LatLngInterpolator interpolator) {
				TypeEvaluator<LatLng> evaluator = new TypeEvaluator<LatLng>() {
					@Override
					public LatLng evaluate(float fraction, LatLng start, LatLng end) {
						return interpolator.interpolate(fraction, start, end);
					}
				};
				Property<Marker, LatLng> position = Property.of(Marker.class, LatLng.class, "position");
				return ObjectAnimator.ofObject(marker, position, evaluator, finalPosition);
			}
		}
	}
}
