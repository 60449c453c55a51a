/*
 * Turns server JSON dictionaries into recommendation items of four concrete kinds (a friend's
 * event, a movie, a cinema and a concert), plus a group item that wraps several of them. Each
 * subclass constructor first lets the base constructor read the shared id, name, geo and address
 * fields, then reads its own keys and may overwrite the name. Movies and cinemas link to each
 * other while parsing, so that each movie knows a preferred cinema and each cinema knows a
 * preferred movie. Likeable items build a KiwiSuggestEvent on demand. They can also take the like
 * state from such an event through mergeLikeStatusWithEvent, which changes the like count by one
 * when the states differ.
 */
package com.draviria.recommend;

import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEventCategory;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief
 *  recommend item that suggests event
 */
public class KiwiRecommendItem {
    
    /**
     * Shared like state for the likeable subclasses. The concert subclass declares its own like
     * and likeCount fields, which hide these two.
     */
    protected boolean                        like;
    protected int                            likeCount;
    
    protected String                         name;
    protected String                         itemID;
    protected String                         address;
    
    /**
     * Stays null when the JSON has no "geo" object. A movie item replaces it with its first
     * cinema's coordinate, and a group item copies it from its focus item.
     */
    protected LocationCoordinate2D           coordinate;
    
    /// recommend item type
    public static final int PPYRecommendItemTypeNone                        = 0x000;
    /**
     * The type constants are distinct single bits, so a group item can OR the types of its
     * sub-items into one mask. For example, movie 0x001 OR cinema 0x004 gives 0x005.
     */
    public static final int PPYRecommendItemTypeMovie                       = 0x001;
    public static final int PPYRecommendItemTypeFriend                      = 0x002;
    public static final int PPYRecommendItemTypeCinema                      = 0x004;
    public static final int PPYRecommendItemTypeConcert                     = 0x008;
    
    
    // construtor
    public KiwiRecommendItem() {
    }
    /**
     * Reads the fields that every kind of item shares. Subclasses call this first and then
     * overwrite name or address from their own keys.
     */
    public KiwiRecommendItem(JSONObject object) {
        this.itemID     = WebUtils.getJsonString(object, "event_id", "");
        this.name       = WebUtils.getJsonString(object, "name", "");
        
        // The coordinate is built from the "geo" object only when that key yields an object;
        // otherwise it stays null.
        JSONObject geoDict = WebUtils.getJsonObject(object, "geo");
        if (geoDict != null) {
            if (geoDict instanceof JSONObject || (Object) geoDict instanceof JSONArray) {
                this.coordinate = LocationCoordinate2D.createLocationByDict(geoDict);
            } else {
                this.coordinate = null;
            }
        } else {
            this.coordinate = null;
        }
        
        // "location" takes precedence, and "addr" is used only when "location" is absent. This is
        // the cinema case, whose sample JSON carries "addr".
        if (object.has("location")) {
            this.address    = WebUtils.getJsonString(object, "location", "");
        } else {
            this.address    = WebUtils.getJsonString(object, "addr", "");
        }
    }
     
    /// properties
    public String getName() {
        return this.name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
    public LocationCoordinate2D getCoordinate() {
        return this.coordinate;
    }
    public void setCoordinate(LocationCoordinate2D coordinate) {
        this.coordinate = coordinate;
    }
    
    public String getItemID() {
        return this.itemID;
    }
    public void setItemID(String itemID) {
        this.itemID = itemID;
    }
    
    public String getAddress() {
        return this.address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    
    
    /*----------------------------------------------------------------
     * reload methods
     ----------------------------------------------------------------*/
    public KiwiSuggestEvent suggestEvent() {
        // The base item has no event form. Each subclass that does have one overrides this method.
        return null;
    }
    
    
    /**
     * Builds a debug map of the shared fields. Null strings become "" and a missing coordinate
     * stays null. Subclasses start from this map and add their own keys.
     */
    public HashMap<String, Object> dictionaryFromProperties() {
        HashMap<String, Object> ret = new HashMap<String, Object>();
        
        ret.put("name",         (this.name != null) ? this.name : "");
        ret.put("coordinate",   (this.coordinate != null) ? this.coordinate.parseLocationDict() : null);
        ret.put("itemID",       (this.itemID != null) ? this.itemID : "");
        ret.put("address",      (this.address != null) ? this.address : "");
        
        return ret;
    }
    /**
     * Prints the identity from Object.toString, then the property map, so subclasses get their
     * extra fields printed through their dictionaryFromProperties overrides.
     */
    public String toString() {
        return new StringBuilder().append(super.toString()).append("------")
                .append(this.dictionaryFromProperties()).toString();
    }
    
    /**
     * @brief
     *  merge like status to event sometimes we may change its like state
     */
    public boolean mergeLikeStatusWithEvent(KiwiSuggestEvent event) {
        // In the base item nothing matches any event, so the result is false. Subclasses override
        // this to compare the event with themselves and copy its like state.
        return false;
    }
    
    /// accessor
    public int recommendItemType() {
        // Subclasses return their single-bit type. The group item returns the OR of its sub-items'
        // types.
        return PPYRecommendItemTypeNone;
    }
    
    
    /*------------------------------------------------------------
     * interface for likeable item
     -------------------------------------------------------------*/
    public interface KiwiRecommendItemLikable {
        /**
         * Like accessors that the friend, movie and concert items each implement over their own
         * fields.
         */
        void setLikeCount(int likeCount);
        void setLike(boolean like);
        int getLikeCount();
        boolean isLike();
    }
    
    
    /*----------------------------------------------------------------
     * sub class:  KiwiRecommendFriendItem
     ----------------------------------------------------------------*/
    public static class KiwiRecommendFriendItem extends KiwiRecommendItem implements KiwiRecommendItemLikable {
        
        /**
         * Set from "logo". When it is empty and an fbeid is present, the constructor fills in a
         * graph picture URL instead.
         */
        public String                           posterLink;
        public Date                             startTime;
        public Date                             endTime;
        public boolean                          allDay;
        public String                           detail;
        public String                           fbeid;
        
                
        // recommend reason
        public int                              recommendType;
        /**
         * Text taken from the parsed event's recommendReasonDescription while the constructor
         * runs.
         */
        public String                           recommendReason;
        public HashMap<String, Object>          recommendReasonDict;
        
        
        // picture of first friend
        private String                          pictureLinkOfFirstFriend;
        
        /**
         * The event parsed from the same JSON in the constructor. It is kept and returned by
         * suggestEvent, so every call gives back this one instance.
         */
        KiwiSuggestEvent suggestEvent;
        
        
        /*----------------------------------------------------------------
         * constructor
         ----------------------------------------------------------------*/
        public KiwiRecommendFriendItem(JSONObject object) {
            // After super, this.name holds "name". It is replaced just below by "title".
            super(object);
            
            this.posterLink = WebUtils.getJsonString(object, "logo", "");
            this.name       = WebUtils.getJsonString(object, "title", "");
            
            // Start and end are read as seconds and multiplied by 1000 for Date's milliseconds.
            // For example, start 1000 gives new Date(1000000). A value of zero or less leaves the
            // date null.
            this.like       = LangUtils.parseBoolean(WebUtils.getJsonValue(object, "islike"));
            this.likeCount  = WebUtils.getJsonInt(object, "like_count", 0);
            
            long start = WebUtils.getJsonLong(object, "start", 0l);
            if (start > 0) this.startTime = new Date(start*1000);
            
            long end = WebUtils.getJsonLong(object, "end", 0l);
            if (end > 0) this.endTime = new Date(end*1000);
            
            this.allDay  = LangUtils.parseBoolean(WebUtils.getJsonValue(object, "is_allday"));
            
            
            // Parses the whole object a second time as an event, to get the recommend reason, its
            // type, the friends list and the fbeid.
            KiwiSuggestEvent event = new KiwiSuggestEvent();
            event.parseDataFromJsonDictionary(object);
            
            this.recommendReason = event.recommendReasonDescription();
            this.recommendType = event.getRtype();
            
            // picture of first friend
            if (LangUtils.isNotEmpty(event.getFriends())) {
                // Only the first friend's avatar is kept. It may itself be empty.
                KiwiContact friend = event.getFriends().get(0);
                this.pictureLinkOfFirstFriend = friend.getAvatar();
            }
            
            // fb event id(fbeid) 
            if (LangUtils.isNotEmpty(event.getFbeid())) {
                // The fbeid is copied only when it is non-empty. The fallback poster URL is built
                // only when "logo" gave nothing.
                this.fbeid = event.getFbeid();
                if (LangUtils.isEmpty(this.posterLink))
                    this.posterLink = LangUtils.format("http://graph.facebook.com/%s/picture?type=large", this.fbeid);
            }

            
            // set picture to event
            event.setPicture(this.posterLink);
            
            
            // setPicture has already run with the final posterLink, so the fallback URL also
            // reaches the event.
            this.suggestEvent = event;
            
            // position with event
            this.suggestEvent.setEventID(this.itemID);
            // These overwrite what the event parsed, so that the event carries this item's id
            // (from "event_id"), reason type and like flag.
            this.suggestEvent.setRtype(this.recommendType);
            this.suggestEvent.setLike(this.isLike());
        }
        
        
        @Override
        public void setLikeCount(int likeCount) {
            this.likeCount = likeCount;
        }
        @Override
        public void setLike(boolean like) {
            this.like = like;
        }
        @Override
        public int getLikeCount() {
            return likeCount;
        }
        @Override
        public boolean isLike() {
            return like;
        }
        
        /**
         * Copies the current like flag and count onto the stored event before returning it.
         * Changes made through setLike or setLikeCount, or by mergeLikeStatusWithEvent, are
         * therefore visible to the caller.
         */
        @Override
        public KiwiSuggestEvent suggestEvent() {
            this.suggestEvent.setLike(this.isLike());
            this.suggestEvent.setLikeCount(this.getLikeCount());
            return this.suggestEvent;
        }
        
        /**
         * Delegates to the stored event, so it reflects the friends and reason that were parsed in
         * the constructor.
         */
        public String recommendReasonBody() {
            return this.suggestEvent.recommendReasonDescriptionBody();
        }
        
        /**
         * @brief
         *  avatar list of the friends that have an avatar
         */
        public ArrayList<String> friendsAvatars() {
            // Keeps the friends' order and skips friends whose avatar is empty. A friend list with
            // no avatars gives an empty list.
            ArrayList<String> ret = new ArrayList<String>();
            
            for (KiwiContact contact : this.suggestEvent.getFriends()) {
                if (LangUtils.isNotEmpty(contact.getAvatar())) {
                    ret.add(contact.getAvatar());
                }
            }
            return ret;
        }
        
        @Override
        public HashMap<String, Object> dictionaryFromProperties() {
            // Adds the friend-specific fields to the shared map. Values that were never set go in
            // as null.
            HashMap<String, Object> properties = super.dictionaryFromProperties();
            
            properties.put("likeCount",             this.likeCount);
            properties.put("posterLink",            this.posterLink);
            properties.put("startTime",             this.startTime);
            properties.put("endTime",               this.endTime);
            properties.put("like",                  this.like);
            properties.put("allDay",                this.allDay);
            properties.put("detail",                this.detail);
            properties.put("fbeid",                 this.fbeid);
            properties.put("recommendType",         this.recommendType);
            properties.put("recommendReason",       this.recommendReason);
            properties.put("recommendReasonDict",   this.recommendReasonDict);
            properties.put("pictureLinkOfFirstFriend", this.pictureLinkOfFirstFriend);
            
            return properties;
        } 
        
        
        /**
         * Returns false without changing anything when the event is not this item's event. A match
         * needs equal uid2445 values, or an fbeid that is non-empty and equal on both sides. A
         * matched event with the same like state returns true with no change.
         */
        @Override
        public boolean mergeLikeStatusWithEvent(KiwiSuggestEvent event) {
            boolean ok = true;
            if (!event.getUid2445().equals(this.suggestEvent.getUid2445()) &&
                (!(LangUtils.isNotEmpty(event.getFbeid()) && event.getFbeid().equals(this.suggestEvent.getFbeid())))) {
                ok = false;
            } else if (event.isLike() != this.isLike()) {
                // Moves the count one step toward the event's state. For example, like false with
                // count 10 and an event that is liked gives count 11 and like true. It does not
                // touch the stored event; suggestEvent syncs that later.
                this.likeCount = this.likeCount + (event.isLike() ? 1 : -1);
                this.like = event.isLike();
            }
            return ok;
        }

        
        /*----------------------------------------------------------------
         * accessor
         ----------------------------------------------------------------*/
        @Override
        public int recommendItemType() {
            return PPYRecommendItemTypeFriend;
        }
        
    }
    
    /*----------------------------------------------------------------
     * sub class:  KiwiRecommendMovieItem
     ----------------------------------------------------------------*/
    public static class KiwiRecommendMovieItem extends KiwiRecommendItem implements KiwiRecommendItemLikable {
        
        /**
         * Each movie item keeps its own posterLink, startTime and endTime. These are separate from
         * the fields of the same name in the friend and concert items.
         */
        public String                           posterLink;
        public String                           movieType;
        public String                           rating;
        public String                           movieID;
        public Date                             startTime;
        public Date                             endTime;
        
        /**
         * Built only from a "theater" JSON array. Each cinema's preferedMovie points back at this
         * movie.
         */
        public ArrayList<KiwiRecommendCinemaItem> cinemas;
        /**
         * The first cinema in "theater". The movie's coordinate is copied from it.
         */
        public KiwiRecommendCinemaItem          preferedCinema;
        
        
        
        /*----------------------------------------------------------------
         * constructor
         ----------------------------------------------------------------*/
        public KiwiRecommendMovieItem() {
        }
        /**
         * Name and address come from the base constructor. Dates, poster, genres, rating, imdbid
         * and theaters are read here, and the like state is read last.
         */
        public KiwiRecommendMovieItem(JSONObject object) {
            super(object);
            
            
            long start = WebUtils.getJsonLong(object, "start", 0l);
            if (start > 0) this.startTime = new Date(start * 1000);
            
            long end = WebUtils.getJsonLong(object, "end", 0l);
            if (end > 0) this.endTime = new Date(end * 1000);
            
            this.posterLink = WebUtils.getJsonString(object, "logo", "");
            
            // movie type:    ["喜剧","动作","恐怖"]
            Object genres   = WebUtils.getJsonValue(object, "genres");
            // Joins the genre strings with " | ". For example, ["A","B","C"] becomes "A | B | C".
            // The separator is added only once the text is non-empty. When "genres" is missing or
            // is not an array, movieType stays null.
            if (genres != null && genres instanceof JSONArray) {
                String movieType    = "";
                JSONArray array     = (JSONArray)genres;
                for (int i = 0; i < array.length(); ++i) {
                    String typeString = WebUtils.getJsonString(array, i); 
                    if (LangUtils.isNotEmpty(movieType)) {
                        movieType   = movieType + LangUtils.format(" | %s", typeString);
                    } else {
                        movieType   = movieType + LangUtils.format("%s", typeString);
                    }
                } // end for
                
                this.movieType  = movieType;
            }
            
            //rating
            Double rating  = WebUtils.getJsonDouble(object, "rating", 0.0);
            // A positive rating is shown with one decimal, for example 7.46 becomes "7.5". Zero or
            // a missing rating gives "".
            this.rating     = (rating > 0) ? LangUtils.format("%.1f", rating) : "";
            
            //imdbid -> movie ID
            this.movieID    = WebUtils.getJsonString(object, "imdbid", "");
            
            //theater showtime
            Object theater  = WebUtils.getJsonValue(object, "theater");
            // Each theater entry becomes a cinema item. A cinema item parses its own "showtimes"
            // into further movie items.
            if (theater != null && theater instanceof JSONArray) {
                JSONArray theaterArray = (JSONArray)theater;
                ArrayList<KiwiRecommendCinemaItem> cinemas = new ArrayList<KiwiRecommendCinemaItem>(); 
                for (int i = 0; i < theaterArray.length(); ++i) {
                    JSONObject theaterObject = WebUtils.getJsonObject(theaterArray, i);
                    KiwiRecommendCinemaItem cinema = new KiwiRecommendCinemaItem(theaterObject);
                    cinema.preferedMovie = this;
                    cinemas.add(cinema);
                }
                this.cinemas = cinemas;
                
                // An empty "theater" array leaves coordinate and preferedCinema as the base
                // constructor set them.
                if (this.cinemas.size() > 0) {
                    KiwiRecommendCinemaItem cinema = this.cinemas.get(0);
                    this.coordinate = cinema.coordinate;
                    this.preferedCinema = cinema;
                }
            }
            
            
            // like count
            this.like       = LangUtils.parseBoolean(WebUtils.getJsonValue(object, "islike"));
            this.likeCount  = WebUtils.getJsonInt(object, "like_count", 0);
            
        }
        
        
        @Override
        public void setLikeCount(int likeCount) {
            this.likeCount = likeCount;
        }
        @Override
        public void setLike(boolean like) {
            this.like = like;
        }
        @Override
        public int getLikeCount() {
            return likeCount;
        }
        @Override
        public boolean isLike() {
            return like;
        }
        
        
        /**
         * Builds a new event on each call, so changes made to the returned event do not flow back
         * into this item.
         */
        @Override
        public KiwiSuggestEvent suggestEvent() {
            KiwiSuggestEvent event = new KiwiSuggestEvent();
            
            event.setEventID(this.itemID);
            // The value 24 and the "Movie - " title prefix are what mergeLikeStatusWithEvent looks
            // for when it matches an event to this movie.
            event.setRtype(24);
            event.setLike(this.isLike());
            // The same "Movie - <name>" title that mergeLikeStatusWithEvent matches.
            event.setTitle(LangUtils.format("Movie - %s", this.name));
            event.setGeoDict(this.coordinate);
            event.setLocation(this.address);
            event.setPicture(this.posterLink);
            event.setDtStart(this.startTime);
            event.setDtEnd(this.endTime);
            event.setLikeCount(this.getLikeCount());
            
            return event;
        }
        
        @Override
        public HashMap<String, Object> dictionaryFromProperties() {
            // Only the name of the preferred cinema is put in the map. Putting the whole cinema
            // there would print it, and the cinema in turn prints its movie, from toString.
            HashMap<String, Object> properties = super.dictionaryFromProperties();
            
            properties.put("name",          (this.name != null) ? this.name : "");
            properties.put("likeCount",     this.likeCount);
            properties.put("posterLink",    this.posterLink);
            properties.put("movieType",     this.movieType);
            properties.put("rating",        this.rating);
            properties.put("movieID",       this.movieID);
            properties.put("startTime",     this.startTime);
            properties.put("endTime",       this.endTime);
            properties.put("like",          this.like);
            properties.put("cinemas",       this.cinemas);
            properties.put("preferedCinema", (this.preferedCinema != null) ? this.preferedCinema.name : null);
            
            return properties;
        }
        
        
        
        @Override
        public boolean mergeLikeStatusWithEvent(KiwiSuggestEvent event) {
            boolean ok = true;
            // An event matches only when its rtype is 24 and its title is exactly "Movie - "
            // followed by this movie's name. When the like state differs, the count moves by one
            // through the interface setters.
            if (24 != event.getRtype()) {
                ok = false;
            } else {
                String fullName = LangUtils.format("Movie - %s", this.name);
                if (!fullName.equals(event.getTitle())) {
                    ok = false;
                } else {
                    if (event.isLike() != this.isLike()) {
                        int likeCount = getLikeCount() + (event.isLike() ? 1 : -1);
                        setLikeCount(likeCount);
                        setLike(event.isLike());
                    }
                }
            }
            
            return ok;
        }
        

        
        
        
        /*----------------------------------------------------------------
         * accessor
         ----------------------------------------------------------------*/
        @Override
        public int recommendItemType() {
            // Movie's single type bit, 0x001.
            return PPYRecommendItemTypeMovie;
        }
    }
    
    /*----------------------------------------------------------------
     * sub class:  KiwiRecommendCinemaItem
     ----------------------------------------------------------------*/
    public static class KiwiRecommendCinemaItem extends KiwiRecommendItem {
        
        /**
         * Formatted text such as "1.5" rather than a number. A missing "distance" gives "0.0".
         */
        public String                               distance;
        public ArrayList<KiwiRecommendMovieItem>    movies;
        /**
         * Set by the movie that parsed this cinema from its "theater" array. It stays null for a
         * cinema that was not built from a movie.
         */
        public KiwiRecommendMovieItem               preferedMovie;
         
        
        /**
         * The id, address and geo come from the base constructor. The name is then replaced with
         * "venue".
         */
        public KiwiRecommendCinemaItem(JSONObject object) {
            super(object);
            
            /**
             * "addr": "Zhongshan Road 1-a, Huangpu District, Shanghai, China, 200002"
             * "venue": "CGV UA Starlight Place",
             * 
             */
            this.name = WebUtils.getJsonString(object, "venue", "");
            
            
            // showtime
            JSONArray showTimeArray = WebUtils.getJsonArray(object, "showtimes");
            // Each showtime entry is parsed as a full movie item that points back at this cinema.
            // When "showtimes" is absent, movies stays null.
            if (showTimeArray != null) {
                ArrayList<KiwiRecommendMovieItem> showTimes = new ArrayList<KiwiRecommendMovieItem>();
                for (int i = 0; i < showTimeArray.length(); ++i) {
                    JSONObject recommendItem        = WebUtils.getJsonObject(showTimeArray, i);
                    
                    KiwiRecommendMovieItem item     = new KiwiRecommendMovieItem(recommendItem);
                    item.preferedCinema = this;
                    showTimes.add(item);
                }
                
                this.movies = showTimes;
            }
           
            // distance
            Double dis = WebUtils.getJsonDouble(object, "distance", 0.0);
            // Always formatted with one decimal, for example 2.345 becomes "2.3". Unlike rating,
            // zero is kept as "0.0" rather than "".
            this.distance = LangUtils.format("%.1f", dis);
            
        }
        
        /**
         * preferedMovie is put in as an object, so toString also prints that movie's map, which
         * lists its cinemas only by name.
         */
        public HashMap<String, Object> dictionaryFromProperties() {
            HashMap<String, Object> ret = super.dictionaryFromProperties();
            
            ret.put("distance",         this.distance);
            ret.put("movies",           this.movies);
            ret.put("preferedMovie",    this.preferedMovie);
            
            return ret;
        }
        
        /*----------------------------------------------------------------
         * accessor
         ----------------------------------------------------------------*/
        @Override
        public int recommendItemType() {
            // Cinema's single type bit, 0x004. A cinema is not likeable and keeps the base
            // mergeLikeStatusWithEvent.
            return PPYRecommendItemTypeCinema;
        }
    }
    
    /*----------------------------------------------------------------
     * sub class:  KiwiRecommendConcertItem
     ----------------------------------------------------------------*/
    public static class KiwiRecommendConcertItem extends KiwiRecommendItem implements KiwiRecommendItemLikable {
        
        /**
         * Hides the base likeCount. The interface methods, suggestEvent and
         * mergeLikeStatusWithEvent all read this field; base-class code reads the other one.
         */
        public int                          likeCount;
                
        public String                       posterLink;
        public boolean                      like;
        public Date                         startTime;
        public Date                         endTime;
        /**
         * Taken from "creator_name". It is used only to strip a matching prefix from the address.
         */
        public String                       hall;
        
        
        /**
         * Reads the same title, logo, like and seconds-based date keys as the friend item, then
         * tidies the address.
         */
        public KiwiRecommendConcertItem(@CheckForNull JSONObject object) {
            super(object);
            
            this.posterLink = WebUtils.getJsonString(object, "logo", "");
            this.name       = WebUtils.getJsonString(object, "title", "");
            
            this.like       = LangUtils.parseBoolean(WebUtils.getJsonValue(object, "islike"));
            this.likeCount  = WebUtils.getJsonInt(object, "like_count", 0);
            
            long start = WebUtils.getJsonLong(object, "start", 0l);
            if (start > 0) this.startTime = new Date(start * 1000);
            
            long end = WebUtils.getJsonLong(object, "end", 0l);
            if (end > 0) this.endTime = new Date(end * 1000);
            

            /*
             * @brief
             *  address may start with the hall name followed by a comma,
             *  strip the hall part and keep the rest as address
             */
            this.hall = WebUtils.getJsonString(object, "creator_name", "");
            // For example, hall "Hall A" and address "Hall A, 5 Main St": cutting the hall leaves
            // ", 5 Main St", dropping the comma leaves " 5 Main St", and trim gives "5 Main St".
            // An address that does not start with the hall is left as it is.
            if (LangUtils.isNotEmpty(this.hall)) {
                if (this.address.startsWith(this.hall)) {
                    this.address = this.address.substring(this.hall.length());
                    if (this.address.startsWith(",")) this.address = this.address.substring(1);
                    this.address = this.address.trim();
                }
            }
        }
        
        
        @Override
        public void setLikeCount(int likeCount) {
            this.likeCount = likeCount;
        }
        @Override
        public void setLike(boolean like) {
            this.like = like;
        }
        @Override
        public int getLikeCount() {
            return likeCount;
        }
        @Override
        public boolean isLike() {
            return like;
        }
        /**
         * Builds a new music-category event on each call, with rtype 25, this item's id, title,
         * place, picture and times, and the current like state.
         */
        @Override
        public KiwiSuggestEvent suggestEvent() {
            KiwiSuggestEvent event = new KiwiSuggestEvent();
            
            event.setEventID(this.itemID);
            event.setRtype(25);
            event.setCategoryID(KiwiEventCategory.EventCategory.eCategoryMusic);
            event.setLike(this.isLike());
            event.setLikeCount(this.getLikeCount());
            
            event.setTitle(this.name);
            event.setGeoDict(this.coordinate);
            event.setLocation(this.address);
            event.setPicture(this.posterLink);
            event.setDtStart(this.startTime);
            event.setDtEnd(this.endTime);
            return event;
        }
        
        /*----------------------------------------------------------------
         * accessor
         ----------------------------------------------------------------*/
        /* for Concert */
        @Override
        public boolean mergeLikeStatusWithEvent(@CheckForNull KiwiSuggestEvent event) {
            boolean ok = true;
            // A concert matches an event by its event id only, which is the "event_id" read in the
            // base constructor. When the like state differs, the count moves by one.
            if (!event.eventID().equals(this.itemID)) {
                ok = false;
            } else {

                if (event.isLike() != this.like) {
                    this.likeCount = this.likeCount + (event.isLike() ? 1 : -1);
                    this.like = event.isLike();
                }
            }
            return ok;
        }

        @Override
        public int recommendItemType() {
            // Concert's single type bit, 0x008.
            return PPYRecommendItemTypeConcert;
        }
    }
    
    
    /*----------------------------------------------------------------
     * sub class:  KiwiRecommendItemGroup
     ----------------------------------------------------------------*/
    public class KiwiRecommendGroupItem extends KiwiRecommendItem {
        
        /**
         * The group's members. Their order decides the default focus item, which is the first one.
         */
        public ArrayList<KiwiRecommendItem>     subItems;
        /**
         * A weak reference; the subItems list holds the item strongly while it remains a member.
         */
        public WeakReference<KiwiRecommendItem> focusItem;
        
        /**
         * OR of the members' type bits, recomputed on each setSubItems call. For example, a movie
         * and a concert give 0x009.
         */
        public int                          subItemsTypes;
        /**
         * True when subItemsTypes has at least two distinct bits set. Several items of one type
         * leave it false.
         */
        public boolean                      hasMultiItemTypes;
        
        
        /**
         * All group state is derived in setSubItems: focus, address, coordinate and the type mask.
         */
        public KiwiRecommendGroupItem(ArrayList<KiwiRecommendItem> subItems) {
            this.setSubItems(subItems);
        }
        
        @Override
        public KiwiSuggestEvent suggestEvent() {
            // A group has no event form of its own. Callers can use the focus item's event
            // instead.
            return null;
        }
        
        
        // subItem getter and setter
        public void setSubItems(@CheckForNull ArrayList<KiwiRecommendItem> subItems) {
            // The list is stored as given, not copied, so later changes to it are not reflected in
            // subItemsTypes until setSubItems is called again.
            this.subItems = subItems;
            // A non-empty list makes the first item the focus, which also copies that item's
            // address and coordinate onto the group.
            if (LangUtils.isNotEmpty(this.subItems)) {
                this.setFocusItem(this.subItems.get(0));
            } else {
                // Clearing the focus leaves the group's earlier address and coordinate in place.
                this.focusItem = null;
            }
            
            // calculate type set
            this.subItemsTypes = 0;
            if (this.subItems != null) {
                for (KiwiRecommendItem subItem : this.subItems) {
                    // A group placed inside another group adds all of its own bits, because its
                    // recommendItemType returns its mask.
                    this.subItemsTypes |= subItem.recommendItemType();
                }
            }
            
            // the num of item types
            int typeNum = 0;
            this.hasMultiItemTypes = false;
            // Counts the set bits across all 32 bit positions of the int. For example, 0x005 has
            // two bits set, so hasMultiItemTypes becomes true; 0x002 has one, so it stays false.
            for (int i = 0; i < 8*4; ++i) {
                if ((this.subItemsTypes & (0x1 << i)) > 0) {
                    typeNum ++;
                    if (typeNum >= 2) {
                        this.hasMultiItemTypes = true;
                    }
                }
            }
            
        }
        public boolean hasMultiItemTypes() {
            return this.hasMultiItemTypes;
        }
        
        public boolean containsSubItem(KiwiRecommendItem subItem) {
            // A null or empty list gives false. Otherwise membership is decided by
            // ArrayList.contains, which compares with equals.
            return LangUtils.isEmpty(this.subItems) ? false : this.subItems.contains(subItem);
        }
        
        
        // focus item getter and setter
        public KiwiRecommendItem focusItem() {
            // Returns null when no focus is set, or when the reference has been cleared.
            return this.focusItem != null ? this.focusItem.get() : null;
        }
        public boolean setFocusItem(KiwiRecommendItem focusItem) {
            boolean ok = false;
            // Only a current member can become the focus. A non-member returns false and leaves
            // the focus, address and coordinate unchanged.
            if (this.subItems.contains(focusItem)) {
                this.focusItem  = new WeakReference<KiwiRecommendItem>(focusItem);
                ok              = true;
                
                // The group shows the location of its focus item, so each change of focus moves
                // the group's address and coordinate with it.
                this.address    = focusItem.getAddress();
                this.coordinate = focusItem.getCoordinate();
            }
            return ok;
        }
        
        public HashMap<String, Object> dictionaryFromProperties() {
            // Builds a new map rather than starting from the base map, so name, itemID, address
            // and coordinate are not printed for a group.
            HashMap<String, Object> ret = new HashMap<String, Object>();
            
            ret.put("subItems",     this.subItems);
            ret.put("focusItem",    this.focusItem);
            
            return ret;
        }
        
        /*----------------------------------------------------------------
         * accessor
         ----------------------------------------------------------------*/
        @Override
        public int recommendItemType() {
            // Returns the combined mask, which can hold several bits, rather than a single type
            // constant.
            return this.subItemsTypes;
        }
    }
    
}
