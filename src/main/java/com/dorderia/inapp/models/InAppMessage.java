/*
 * Turns a campaign JSON object into an in-app message, keeps its row in the EventStore
 * "mkto_inapp" table up to date, and manages the campaign's cached images. The JSON constructor
 * stores the raw JSON and cid and maps the status. It then applies pause or stop side effects at
 * once, and only for an active status reads the timing, frequency and layout. The layout type
 * decides which child sections parseLayout builds. The later calls (saveToDatabase,
 * downloadAssets, disable, deleteCampaign) depend on the context and the fields set there. The
 * parcel form carries the display fields and the child sections in a fixed order that CREATOR
 * reads back.
 */
package com.dorderia.inapp.models;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import data.ImageCache;
import com.dorderia.errors.MktoException;
import renlevo.EventStore;
import inapp.dialog.LayoutType;
import inapp.options.MessageFrequency;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines and encapsulates the state of an in-app message.
 */
public final class InAppMessage implements Parcelable {

	public int version;
	public String cid;
	/**
	 * Ranges from 1 to 6, mapped from "layout1" to "layout6" by parseLayoutType.
	 */
	public int layoutType;
	/**
	 * Both times hold epoch milliseconds as decimal strings, converted from the JSON timestamps in
	 * the constructor.
	 */
	public String endTime;
	public String startTime;
	public String displayTrigger;
	/**
	 * 1 once, 2 everytime, 3 once_per_session, 4 everytime_until_cta, 5
	 * once_per_session_until_cta, as set by parseDisplayFrequency; 0 means the value was never
	 * parsed.
	 */
	public int displayFrequency;

	public InAppBackground background;
	public InAppCloseButton closeButton;
	public InAppImage image;

	public InAppButton primaryButton;
	public InAppButton secondaryButton;
	public InAppText primaryText;
	public InAppText secondaryText;

	/**
	 * 1 pause, 2 active, 3 stop, as mapped by parseStatus.
	 */
	public int status;
	/**
	 * The raw campaign JSON, which saveToDatabase stores and downloadAssets parses again.
	 */
	public String json;

	/**
	 * isAssetCached, downloadAsset and downloadAssets call it without a null check, so it must be
	 * set before those are used.
	 */
	public Context context;

	public static final Parcelable.Creator<InAppMessage> CREATOR
									= new Parcelable.Creator<InAppMessage>() {
		// Fields are read in exactly the order writeToParcel writes them; status, json and context
		// are not in the parcel, so a message rebuilt here has status 0 and null json and context.
		public InAppMessage createFromParcel(Parcel in) {
			final InAppMessage message = new InAppMessage();
			message.version = in.readInt();
			message.cid = in.readString();
			message.displayTrigger = in.readString();
			message.displayFrequency = MessageFrequency.parseFrequency(in.readString());
			message.endTime = in.readString();
			message.startTime = in.readString();
			message.layoutType = LayoutType.valueOf(in.readString());

			// Each child may be null, as writeParcelable allows, and is loaded with its own
			// class's loader.
			message.background = in.readParcelable(InAppBackground.class.getClassLoader());
			message.image = in.readParcelable(InAppImage.class.getClassLoader());
			message.closeButton = in.readParcelable(InAppCloseButton.class.getClassLoader());

			message.primaryButton = in.readParcelable(InAppButton.class.getClassLoader());
			message.secondaryButton = in.readParcelable(InAppButton.class.getClassLoader());
			message.primaryText = in.readParcelable(InAppText.class.getClassLoader());
			message.secondaryText = in.readParcelable(InAppText.class.getClassLoader());
			return message;
		}

		public InAppMessage[] newArray(int size) {
			return new InAppMessage[size];
		}
	};

	/**
	 * Used by CREATOR, which then fills the fields directly.
	 */
	public InAppMessage() { }

	/**
	 * Parses the given JSONObject into an InAppMessage where each key, value pair make up the state
	 * of the InAppMessage.
	 * @param jsonObject JSONObject to be parsed
	 * @param context
	 * @throws JSONException if required values are missing or invalid in the JSONObject
	 */
	public InAppMessage(JSONObject jsonObject, Context context) throws ParseException, JSONException {
		// When the JSON is null or empty, or the context is null, nothing is set and the message
		// keeps its defaults.
		if (jsonObject != null && jsonObject.length() != 0 && context != null) {
			this.context = context;
			this.json = jsonObject.toString();
			// context and cid must be set before applyStatus runs, because its database update and
			// file deletion match on cid and need the context.
			cid = jsonObject.getString("cid");
			status = parseStatus(jsonObject.getString("status"));

			applyStatus(status);

			// active
			if (status == 2) {
				// Only an active message reads the version, trigger, frequency, times and layout;
				// paused or stopped ones leave them unset, which later keeps saveToDatabase from
				// storing them.
				version = jsonObject.getInt("version");
				displayTrigger = jsonObject.getString("display_trigger");
				displayFrequency = parseDisplayFrequency(jsonObject.getString("display_frequency"));

				// The pattern matches a literal 'Z' and the zone is set to GMT, so each timestamp
				// is read as UTC and getTime gives epoch milliseconds; a string that doesn't match
				// throws ParseException.
				final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				startTime = String.valueOf(dateFormat.parse(jsonObject.getString("start_time")).getTime());
				endTime = String.valueOf(dateFormat.parse(jsonObject.getString("end_time")).getTime());

				final JSONObject jsonObjectLayout = jsonObject.getJSONObject("layout");
				// The type is parsed first because it decides which sections parseLayout reads.
				layoutType = parseLayoutType(jsonObjectLayout.getString("type"));
				parseLayout(layoutType, jsonObjectLayout);
			}
        }
	}

	public boolean isAssetCached(String asset) {
		boolean cached = false;
		// The cache instance is locked while the file is looked up, and an empty asset gives
		// false.
		final ImageCache imageCache = ImageCache.getInstance(context.getPackageName());

		synchronized (imageCache) {
			if (!TextUtils.isEmpty(asset) && !TextUtils.isEmpty(String.valueOf(cid))) {
				final File image = imageCache.getCacheFile(asset, String.valueOf(cid));
				cached = image.exists();
			}
		}

		return cached;
	}

	/**
	 * Hands the given asset to the image cache for downloading.
	 * @param asset JSONObject with the asset's URI, which will be prefetched and cached locally if
	 *              needed to show in-app message.
	 */
	public void downloadAsset(JSONObject asset) throws Exception, MktoException {
		// Nothing is downloaded for a null asset or for a "uri" that is absent or JSON null;
		// isNull covers the absent key, so getString is never reached without one.
		if (asset != null) {
			String uri = null;
			if (!asset.isNull("uri")) {
				uri = asset.getString("uri");
			}

			if (uri != null) {
				ImageCache.getInstance(context.getPackageName()).download(uri, cid);
			}
		}
	}

	/**
	 * Each layout builds a fixed set of sections. Layout 1 has background, close button, image,
	 * primary button and both texts. Layout 2 drops the texts. Layout 3 is layout 1 with a
	 * secondary button in place of the image. Layout 4 has only background, image and close
	 * button. Layout 5 matches layout 1, and layout 6 adds the secondary button to layout 5. Any
	 * other value leaves every section untouched.
	 */
	public void parseLayout(final int layoutType, final JSONObject jsonObject) throws JSONException {
		switch (layoutType) {
			case 1:
				background = parseBackground(jsonObject);
				closeButton = parseCloseButton(jsonObject);
				image = parseImage(jsonObject);
				primaryButton = parsePrimaryButton(jsonObject);
				primaryText = parsePrimaryText(jsonObject);
				secondaryText = parseSecondaryText(jsonObject);
				break;
			case 2:
				background = parseBackground(jsonObject);
				image = parseImage(jsonObject);
				closeButton = parseCloseButton(jsonObject);
				primaryButton = parsePrimaryButton(jsonObject);
				break;
			case 3:
				background = parseBackground(jsonObject);
				closeButton = parseCloseButton(jsonObject);
				primaryButton = parsePrimaryButton(jsonObject);

				// An absent or JSON-null secondary button leaves the field null.
				if (!jsonObject.isNull("secondary_button")) {
					secondaryButton = new InAppButton(jsonObject.optJSONObject("secondary_button"));
				} else {
					secondaryButton = null;
				}

				primaryText = parsePrimaryText(jsonObject);
				secondaryText = parseSecondaryText(jsonObject);
				break;
			case 4:
				background = parseBackground(jsonObject);
				image = parseImage(jsonObject);
				closeButton = parseCloseButton(jsonObject);
				break;
			case 5:
				background = parseBackground(jsonObject);
				image = parseImage(jsonObject);
				closeButton = parseCloseButton(jsonObject);
				primaryButton = parsePrimaryButton(jsonObject);
				primaryText = parsePrimaryText(jsonObject);
				secondaryText = parseSecondaryText(jsonObject);
				break;
			case 6:
				background = parseBackground(jsonObject);
				image = parseImage(jsonObject);
				closeButton = parseCloseButton(jsonObject);
				primaryButton = parsePrimaryButton(jsonObject);

				if (!jsonObject.isNull("secondary_button")) {
					secondaryButton = new InAppButton(jsonObject.optJSONObject("secondary_button"));
				} else {
					secondaryButton = null;
				}

				primaryText = parsePrimaryText(jsonObject);
				secondaryText = parseSecondaryText(jsonObject);
				break;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parses the InAppMessage object into a parcel to be written.
	 * @param dst Destination parcel where the InAppMessage is written
	 * @param flags Additional flags about how the object should be written
	 */
	@Override
	public void writeToParcel(Parcel dst, int flags) {
		// The write order must stay in step with CREATOR, which reads the same sequence.
		dst.writeInt(version);
		dst.writeString(cid);
		dst.writeString(displayTrigger);
		// Frequency and layout type are sent as name strings; CREATOR maps them back with
		// MessageFrequency.parseFrequency and LayoutType.valueOf.
		dst.writeString(MessageFrequency.name(displayFrequency));
		dst.writeString(endTime);
		dst.writeString(startTime);

		dst.writeString(LayoutType.name(layoutType));

		// Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, and a null child is written as a
		// null marker.
		dst.writeParcelable(background, 1);
		dst.writeParcelable(image, 1);
		dst.writeParcelable(closeButton, 1);
		dst.writeParcelable(primaryButton, 1);
		dst.writeParcelable(secondaryButton, 1);
		dst.writeParcelable(primaryText, 1);
		dst.writeParcelable(secondaryText, 1);
	}
	
	public int parseLayoutType(String type) throws JSONException {
		// Case is ignored, so "Layout3" gives 3.
		if (type.equalsIgnoreCase("layout1")) {
			return 1;
		} else if (type.equalsIgnoreCase("layout2")) {
			return 2;
		} else if (type.equalsIgnoreCase("layout3")) {
			return 3;
		} else if (type.equalsIgnoreCase("layout4")) {
			return 4;
		} else if (type.equalsIgnoreCase("layout5")) {
			return 5;
		} else if (type.equalsIgnoreCase("layout6")) {
			return 6;
		} else {
			throw new JSONException("'layout type' having invalid values");
		}
	}

	public int parseDisplayFrequency(String type) throws JSONException {
		// This match is case-sensitive, unlike the other parsers, so "Once" throws JSONException.
		if (type.equals("once")) {
			return 1;
		} else if (type.equals("everytime")) {
			return 2;
		} else if (type.equals("once_per_session")) {
			return 3;
		} else if (type.equals("everytime_until_cta")) {
			return 4;
		} else if (type.equals("once_per_session_until_cta")) {
			return 5;
		} else {
			throw new JSONException("'displayFrequency' having invalid values");
		}
	}

	public int parseStatus(String status) throws JSONException {
		// Case is ignored; pause gives 1, active 2 and stop 3.
		if (status.equalsIgnoreCase("pause")) {
			return 1;
		} else if (status.equalsIgnoreCase("stop")) {
			return 3;
		} else if (status.equalsIgnoreCase("active")) {
			return 2;
		} else {
			throw new JSONException("'status' having invalid values");
		}
	}

	public InAppBackground parseBackground(JSONObject jsonObject) throws JSONException {
		// Each section helper returns null for an absent or JSON-null key; otherwise it builds the
		// section, letting its JSONException propagate.
		if (!jsonObject.isNull("background")) {
            return new InAppBackground(jsonObject.getJSONObject("background"));
        } else {
            return null;
        }
	}

	public InAppImage parseImage(JSONObject jsonObject) throws JSONException {
		if (!jsonObject.isNull("image")) {
            return new InAppImage(jsonObject.optJSONObject("image"));
        } else {
            return null;
        }
	}

	public InAppCloseButton parseCloseButton(JSONObject jsonObject) throws JSONException {
		if (!jsonObject.isNull("close_button")) {
            return new InAppCloseButton(jsonObject.getJSONObject("close_button"));
        } else {
            return null;
        }
	}

	public InAppButton parsePrimaryButton(JSONObject jsonObject) throws JSONException {
		if (!jsonObject.isNull("primary_button")) {
            return new InAppButton(jsonObject.optJSONObject("primary_button"));
        } else {
            return null;
        }
	}

	public InAppText parsePrimaryText(JSONObject jsonObject) throws JSONException {
		if (!jsonObject.isNull("primary_text")) {
            return new InAppText(jsonObject.optJSONObject("primary_text"));
        } else {
            return null;
        }
	}

	public InAppText parseSecondaryText(JSONObject jsonObject) throws JSONException {
		if (!jsonObject.isNull("secondary_text")) {
            return new InAppText(jsonObject.optJSONObject("secondary_text"));
        } else {
            return null;
        }
	}

	/**
	 * Downloads the images needed to display this InAppMessage
	 */
	public void downloadAssets() throws Exception, MktoException {
		// The stored JSON is parsed again, so this needs a message built by the JSON constructor;
		// only the background, image and both buttons are checked, and downloadAsset skips any of
		// them without a uri.
		JSONObject jsonObject = new JSONObject(this.json).getJSONObject("layout");

		if (!jsonObject.isNull("background")) {
			downloadAsset(jsonObject.getJSONObject("background"));
		}
		if (!jsonObject.isNull("image")) {
			downloadAsset(jsonObject.getJSONObject("image"));
		}
		if (!jsonObject.isNull("primary_button")) {
			downloadAsset(jsonObject.getJSONObject("primary_button"));
		}
		if (!jsonObject.isNull("secondary_button")) {
			downloadAsset(jsonObject.getJSONObject("secondary_button"));
		}
	}

	public boolean isNotExpired() {
		// A missing or empty end time counts as expired, which covers messages whose times were
		// never parsed.
		if (endTime == null) return false;

		if (TextUtils.isEmpty(endTime)) {
			return false;
		}

		// endTime is epoch milliseconds; for example "0" is the epoch start, the current time is
		// after it, and the result is false.
		final long timeMilliParsed = Long.parseLong(endTime);
		final Date endDate = new Date(timeMilliParsed);
		final Date currentDate = new Date();
		return currentDate.before(endDate);
	}

	/**
	 * Pause flags the stored row, and stop deletes the row and the campaign's cached files.
	 * Any other status does nothing.
	 */
	public void applyStatus(int status) {
		switch (status) {
			case 1: // pause
				if (context != null) {
					final EventStore eventStore = EventStore.getInstance(context);
					// Locking the store instance keeps open, update and close from interleaving
					// with other code that locks the same instance.
					synchronized (eventStore) {
						eventStore.openDatabase();
						final ContentValues values = new ContentValues();
						values.put("mkto_is_paused", 1);
						eventStore.database.update("mkto_inapp", values, "campaignId=?", new String[] { String.valueOf(cid) });
						eventStore.closeDatabase();
					}
				}
				break;
			case 3: // stop
				if (context != null) {
					final EventStore eventStore = EventStore.getInstance(context);
					synchronized (eventStore) {
						eventStore.openDatabase();
						eventStore.database.delete("mkto_inapp", "campaignId=?", new String[] { String.valueOf(cid) });
						eventStore.closeDatabase();
					}

					// remove the cached assets of this campaign
					final ImageCache imageCache = ImageCache.getInstance(context.getPackageName());
					String cacheDirPath;
					synchronized (imageCache) {
						// The cache directory path comes from ImageCache.directoryPattern
						// formatted with the cache's app id, read under the cache lock.
						cacheDirPath = String.format(ImageCache.directoryPattern, imageCache.appId);
					}
					final File cacheDir = new File(cacheDirPath);
					if (cacheDir.exists() && cacheDir.isDirectory()) {
						for (File file : cacheDir.listFiles()) {
							// Files are matched by name prefix, so every file whose name begins
							// with the cid text is removed.
							if (file.getName().startsWith(String.valueOf(cid))) {
								file.delete();
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Saves the InAppMessage to the framework's database if all of its required fields are set.
	 */
	public synchronized void saveToDatabase() {
		// Only a fully parsed active message meets every condition, so paused, stopped and
		// parcel-built messages are never written.
		if (context != null && displayFrequency != 0 && json != null && cid != null && displayTrigger != null && startTime != null && endTime != null) {
			final EventStore eventStore = EventStore.getInstance(context);
			final String frequency = MessageFrequency.name(displayFrequency);
			synchronized (eventStore) {
				// A new row starts enabled (mkto_is_enable "1") and unpaused (mkto_is_paused "0"),
				// with the frequency stored by its name.
				final String sql = "INSERT OR REPLACE INTO mkto_inapp (inapp_msg, campaignId, mkto_inapp_start_at, mkto_inapp_trigger_event, mkto_is_enable, mkto_inapp_endtime, mkto_is_paused, mkto_inapp_frequency) VALUES (?,?,?,?,?,?,?,?);";
				eventStore.openDatabase();
				eventStore.database.execSQL(sql, new Object[] {
						json,
						String.valueOf(cid),
						startTime,
						displayTrigger,
						"1",
						endTime,
						"0",
						String.valueOf(frequency)
				});
				eventStore.closeDatabase();
			}
		}
	}

	public void deleteCampaign() {
		// everytime_until_cta or once_per_session_until_cta
		if (context != null && (displayFrequency == 5 || displayFrequency == 4)) {
			// For other frequencies, or without a context, nothing changes.
			EventStore.getInstance(context).disableInAppCampaign(cid);
			Dorderia.updateInAppList(context);
		}
	}

	/**
	 * Per-session frequencies (3 and 5) clear mkto_is_enable on the row, and "once" (1) disables
	 * the campaign through the store. Every call with a context refreshes the in-app list,
	 * including for frequencies 2 and 4.
	 */
	public void disable() {
		if (context != null) {
			final EventStore eventStore = EventStore.getInstance(context);
			// once_per_session_until_cta or once_per_session
			if (displayFrequency == 5 || displayFrequency == 3) {
				synchronized (eventStore) {
					eventStore.openDatabase();
					final ContentValues values = new ContentValues();
					values.put("mkto_is_enable", 0);
					eventStore.database.update("mkto_inapp", values, "campaignId=?", new String[] { String.valueOf(cid) });
					eventStore.closeDatabase();
				}
			}

			// once
			if (displayFrequency == 1) {
				eventStore.disableInAppCampaign(cid);
			}

			Dorderia.updateInAppList(context);
		}
	}

}
