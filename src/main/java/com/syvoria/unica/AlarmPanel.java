/*
 * Keeps an in-memory model of an alarm panel: its areas, zones, labels, a 200-slot log, output and
 * program events, per-user settings, status flags and display icons. The constructor fills every
 * table with placeholder values, so readers find objects rather than nulls in the arrays and lists
 * it sizes. Most nested enums turn an integer code into a constant through fromCode, which scans
 * values() and returns null when no constant matches. Events sit in a list keyed by the pair of
 * index and EventType and are found by findEvent; the set methods update an existing event or
 * append a new one. User settings sit in a Hashtable keyed by user number, and each setter gets or
 * creates the entry and then puts it back.
 */
package com.syvoria.unica;

import java.util.ArrayList;
import java.util.Hashtable;

public class AlarmPanel
{
	/**
	 * After construction this holds exactly 200 entries, because the constructor calls resetLog,
	 * which clears the list and refills it.
	 */
	ArrayList<LogEntry> logEntries = new ArrayList<LogEntry>();
	int logIndex;
	boolean logWrapped;
	boolean accessGranted;
	ArrayList<ZoneEntry> zones = new ArrayList<ZoneEntry>();
	/**
	 * An entry exists for a user number only after at least one of the setters below has run for
	 * that number; get returns null for any other number.
	 */
	Hashtable<Integer, UserSettings> userSettings = new Hashtable<Integer, AlarmPanel.UserSettings>();
	/**
	 * An event is identified by its index together with its EventType, so index 3 can appear once
	 * as OUT and again as MOTOR.
	 */
	ArrayList<PanelEvent> events = new ArrayList<PanelEvent>();
	int messageCount;
	int forceInfoCount;
	String serialNumber;
	String panelName;
	ArrayList<String> userNames = new ArrayList<String>();
	ArrayList<String> messages = new ArrayList<String>();
	ArrayList<String> phoneNumbers = new ArrayList<String>();
	Boolean sirenOn = false;
	Boolean codTastEnabled = false;
	Boolean pwEnabled = false;
	Boolean tamperAlarm = false;
	Boolean testSirenEnabled = false;
	Boolean testSensorEnabled = false;
	Boolean testManEnabled = false;
	Boolean testSensorWalkActive = false;
	Boolean testManActive = false;
	Boolean highRiskAlarm = false;
	Boolean lowAlarm = false;
	Boolean intrusionAlarm = false;
	Boolean maintenanceDue = false;
	Boolean testMode = false;
	Boolean silentMode = false;
	int anomalyIndex;
	int zoneCount;
	int messageIndex;
	int forceInfoIndex;
	boolean busy;

	/**
	 * Sized to 15 by the constructor; each entry gets 100 zone-name slots.
	 */
	AreaEntry[] areas;
	/**
	 * The constructor gives the label array 100 slots, each holding an empty string.
	 */
	LabelTable labels;

	BatteryLevel batteryLevel;
	PowerState powerState;
	GsmIcon gsmIcon;
	MaintenanceIcon maintenanceIcon;
	MemoryAlarmIcon memoryAlarmIcon;
	AssistanceIcon assistanceIcon;
	DisabledDevicesIcon disabledDevicesIcon;
	ExcludedZonesIcon excludedZonesIcon;
	MessagesIcon messagesIcon;
	ConnectionIcon connectionIcon;

	
	public AlarmPanel()
	{
		// Field initializers run before this body, so logEntries already exists when resetLog
		// clears it and adds its 200 slots.
		resetLog();
		this.anomalyIndex = 0;
		this.zoneCount = 0;
		this.messageIndex = 0;
		this.forceInfoIndex = 0;
		this.busy = false;

		int i;
		// Each area starts as AREA_UNKNOWN with the name "???", no armed zones, no memory alarm,
		// no access and an arm delay of 0, so a display has values to show before the panel
		// reports real ones.
		areas = new AreaEntry[15];
		for (i = 0; i < 15; i ++)
		{
			areas[i] = new AreaEntry();
			areas[i].areaState = AreaState.AREA_UNKNOWN;
			areas[i].armedZones = AreaArmedZones.AREA_ARMED_ZONES_NO;
			areas[i].memoryAlarm = AreaMemoryAlarm.AREA_MEM_ALARM_NO;
			areas[i].access = AreaAccess.AREA_ACCESS_NO;
			areas[i].name = "???";
			// The 100 zone-name slots are filled with empty strings rather than left null, so
			// callers can read any index from 0 to 99 without a null check.
			areas[i].zoneNames = new String[100];
			for (int j = 0; j < 100; j ++)
				areas[i].zoneNames[j] = "";

			areas[i].zoneNameIndex = 0;
			areas[i].armDelay = 0;
		}

		labels = new LabelTable();
		labels.labels = new String[100];
		for (i = 0; i < 100; i ++)
			labels.labels[i] = "";
		labels.labelIndex = 0;
		labels.labelCount = 0;

		// The bound is 100 + 20 + 30 + 16 + 1 = 167 zone entries. Only access, level, activeState,
		// camera and label are set; enable and description stay null.
		for (i = 0; i < (100 + 20 + 30 + 16 + 1); i ++)
		{
			ZoneEntry zone = new ZoneEntry();
			zone.access = ZoneAccess.ZONE_ACCESS_NO;
			zone.level = ZoneLevel.ZONE_UNK;
			zone.activeState = ZoneActive.ZONE_ACTIVE_UNK;
			zone.camera = CameraFlag.CAMERA_NO;
			zone.label = "???";
			zones.add(zone);
		}
		
		// Every icon starts in its no-icon state, the battery as absent and power as OFF.
		batteryLevel = BatteryLevel.BATT_ABSENT;
		powerState = PowerState.OFF;
		gsmIcon = GsmIcon.GSM_NO_ICON;
		maintenanceIcon = MaintenanceIcon.MAINTENANCE_NO_ICON;
		memoryAlarmIcon = MemoryAlarmIcon.MEM_AL_NO_ICON;
		assistanceIcon = AssistanceIcon.ASSISTANCE_NO_ICON;
		disabledDevicesIcon = DisabledDevicesIcon.DISABLED_DEVICES_NO_ICON;
		excludedZonesIcon = ExcludedZonesIcon.EXCLUDED_ZONES_NO_ICON;
		messagesIcon = MessagesIcon.MESSAGES_NO_ICON;
		connectionIcon = ConnectionIcon.CONNECTION_NO_ICON;
	}

	/**
	 * An inner, non-static class, so each instance belongs to an AlarmPanel; the constructor
	 * creates the 167 instances held in zones.
	 */
	class ZoneEntry
	{
		ZoneAccess access;
		ZoneEnable enable;
		ZoneLevel level;
		String label;
		String description;
		ZoneActive activeState;
		CameraFlag camera;
	}
	
	/**
	 * fromCode scans values() and returns the first constant whose code equals the argument. For
	 * example, fromCode(1) gives ZONE_ACCESS_SI and fromCode(7) gives null. Most enums below
	 * follow the same pattern.
	 */
	public enum ZoneAccess
	{
		ZONE_ACCESS_NO(0),
		ZONE_ACCESS_SI(1);

		private int code;
		private ZoneAccess(int c) { code = c; }
		int getCode() { return code; }

		static ZoneAccess fromCode(int c)
		{
			for (ZoneAccess access : ZoneAccess.values())
			{
				if (access.getCode() == c)
					return access;
			}

			return null;
		}
	}

	public enum ZoneEnable
	{
		ZONE_ENABLE_NO(0),
		ZONE_ENABLE_YES(1);

		private int code;
		private ZoneEnable(int c) { code = c; }
		int getCode() { return code; }

		static ZoneEnable fromCode(int c)
		{
			for (ZoneEnable enable : ZoneEnable.values())
			{
				if (enable.getCode() == c)
					return enable;
			}

			return null;
		}
	}

	/**
	 * Code 2, ZONE_UNK, is the level the constructor gives every zone.
	 */
	public enum ZoneLevel
	{
		ZONE_LOW(0),
		ZONE_HIGH(1),
		ZONE_UNK(2);

		private int code;
		private ZoneLevel(int c) { code = c; }
		int getCode() { return code; }

		static ZoneLevel fromCode(int c)
		{
			for (ZoneLevel level : ZoneLevel.values())
			{
				if (level.getCode() == c)
					return level;
			}

			return null;
		}
	}

	/**
	 * ZONE_ACTIVE_UNK (2) is the constructor's default for every zone.
	 */
	public enum ZoneActive
	{
		ZONE_ACTIVE_NO(0),
		ZONE_ACTIVE_YES(1),
		ZONE_ACTIVE_UNK(2);

		private int code;
		private ZoneActive(int c) { code = c; }
		int getCode() { return code; }

		static ZoneActive fromCode(int c)
		{
			for (ZoneActive active : ZoneActive.values())
			{
				if (active.getCode() == c)
					return active;
			}

			return null;
		}
	}

	public enum CameraFlag
	{
		CAMERA_NO(0),
		CAMERA_YES(1);

		private int code;
		private CameraFlag(int c) { code = c; }
		int getCode() { return code; }

		static CameraFlag fromCode(int c)
		{
			for (CameraFlag camera : CameraFlag.values())
			{
				if (camera.getCode() == c)
					return camera;
			}

			return null;
		}
	}
	
	/**
	 * Codes run from 0 to 3. AREA_UNKNOWN (3) is the default for all 15 areas, and fromCode
	 * returns null for any code outside 0–3.
	 */
	public enum AreaState
	{
		AREA_DISARMED(0),
		AREA_PERIM(1),
		AREA_ARMED(2),
		AREA_UNKNOWN(3);

		private int code;
		private AreaState(int c) { code = c; }
		int getCode() { return code; }

		static AreaState fromCode(int c)
		{
			for (AreaState state : AreaState.values())
			{
				if (state.getCode() == c)
					return state;
			}

			return null;
		}
	}

	public enum AreaArmedZones
	{
		AREA_ARMED_ZONES_NO(0),
		AREA_ARMED_ZONES_YES(1);

		private int code;
		private AreaArmedZones(int c) { code = c; }
		int getCode() { return code; }

		static AreaArmedZones fromCode(int c)
		{
			for (AreaArmedZones zone : AreaArmedZones.values())
			{
				if (zone.getCode() == c)
					return zone;
			}

			return null;
		}
	}

	public enum AreaMemoryAlarm
	{
		AREA_MEM_ALARM_NO(0),
		AREA_MEM_ALARM_YES(1);

		/**
		 * The constructor discards its argument, and there is no getCode or fromCode, so a numeric
		 * code cannot be turned into this enum.
		 */
		private AreaMemoryAlarm(int c) { }
	}

	public enum AreaAccess
	{
		AREA_ACCESS_NO(0),
		AREA_ACCESS_YES(1);

		private int code;
		private AreaAccess(int c) { code = c; }
		int getCode() { return code; }

		static AreaAccess fromCode(int c)
		{
			for (AreaAccess access : AreaAccess.values())
			{
				if (access.getCode() == c)
					return access;
			}

			return null;
		}
	}

	/**
	 * The constructor sets every field here; zoneNames always has length 100 and zoneNameIndex
	 * starts at 0.
	 */
	class AreaEntry
	{
		AreaState areaState;
		AreaArmedZones armedZones;
		AreaMemoryAlarm memoryAlarm;
		AreaAccess access;
		String name;
		String zoneNames[];
		int armDelay;
		int zoneNameIndex;
	}
	
	/**
	 * The constructor creates this table with labelCount and labelIndex both at 0.
	 */
	class LabelTable
	{
		String labels[];
		int labelCount;
		int labelIndex;
	}

	/**
	 * Codes run from 0 to 5. fromCode(4) gives BATT_GOOD, and a code such as 6 gives null.
	 */
	public enum BatteryLevel
	{
		BATT_ABSENT(0),
		BATT_LEV_1(1),
		BATT_LEV_2(2),
		BATT_LEV_3(3),
		BATT_GOOD(4),
		BATT_DEAD(5);

		private int code;
		private BatteryLevel(int c) { code = c; }
		int getCode() { return code; }

		static BatteryLevel fromCode(int c)
		{
			for (BatteryLevel level : BatteryLevel.values())
			{
				if (level.getCode() == c)
					return level;
			}

			return null;
		}
	}
	
	public enum PowerState
	{
		OFF(0),
		ON(1);

		private int code;
		private PowerState(int c) { code = c; }
		int getCode() { return code; }

		static PowerState fromCode(int c)
		{
			for (PowerState state : PowerState.values())
			{
				if (state.getCode() == c)
					return state;
			}

			return null;
		}
	}
	
	public enum GsmIcon
	{
		GSM_NO_ICON(0),
		GSM_1(1),
		GSM_2(2),
		GSM_3(3),
		GSM_4(4),
		GSM_5(5),
		GSM_6(6);

		private int code;
		private GsmIcon(int c) { code = c; }
		/**
		 * Unlike the other enums here, getCode is public, so code outside the package can read the
		 * numeric value.
		 */
		public int getCode() { return code; }

		static GsmIcon fromCode(int c)
		{
			for (GsmIcon icon : GsmIcon.values())
			{
				if (icon.getCode() == c)
					return icon;
			}

			return null;
		}
	}

	public enum MaintenanceIcon
	{
		MAINTENANCE_NO_ICON(0),
		MAINTENANCE_YES(1);

		private int code;
		private MaintenanceIcon(int c) { code = c; }
		int getCode() { return code; }

		static MaintenanceIcon fromCode(int c)
		{
			for (MaintenanceIcon icon : MaintenanceIcon.values())
			{
				if (icon.getCode() == c)
					return icon;
			}

			return null;
		}
	}

	public enum MemoryAlarmIcon
	{
		MEM_AL_NO_ICON(0),
		MEM_AL_YES(1);

		private int code;
		private MemoryAlarmIcon(int c) { code = c; }
		int getCode() { return code; }

		static MemoryAlarmIcon fromCode(int c)
		{
			for (MemoryAlarmIcon icon : MemoryAlarmIcon.values())
			{
				if (icon.getCode() == c)
					return icon;
			}

			return null;
		}
	}

	public enum AssistanceIcon
	{
		ASSISTANCE_NO_ICON(0),
		ASSISTANCE_YES(1);

		private int code;
		private AssistanceIcon(int c) { code = c; }
		int getCode() { return code; }

		static AssistanceIcon fromCode(int c)
		{
			for (AssistanceIcon icon : AssistanceIcon.values())
			{
				if (icon.getCode() == c)
					return icon;
			}

			return null;
		}
	}

	public enum DisabledDevicesIcon
	{
		DISABLED_DEVICES_NO_ICON(0),
		DISABLED_DEVICES_YES(1);

		private int code;
		private DisabledDevicesIcon(int c) { code = c; }
		int getCode() { return code; }

		static DisabledDevicesIcon fromCode(int c)
		{
			for (DisabledDevicesIcon icon : DisabledDevicesIcon.values())
			{
				if (icon.getCode() == c)
					return icon;
			}

			return null;
		}
	}

	public enum ExcludedZonesIcon
	{
		EXCLUDED_ZONES_NO_ICON(0),
		EXCLUDED_ZONES_YES(1);

		private int code;
		private ExcludedZonesIcon(int c) { code = c; }
		int getCode() { return code; }

		static ExcludedZonesIcon fromCode(int c)
		{
			for (ExcludedZonesIcon icon : ExcludedZonesIcon.values())
			{
				if (icon.getCode() == c)
					return icon;
			}

			return null;
		}
	}

	public enum MessagesIcon
	{
		MESSAGES_NO_ICON(0),
		MESSAGES_YES(1);

		private int code;
		private MessagesIcon(int c) { code = c; }
		int getCode() { return code; }

		static MessagesIcon fromCode(int c)
		{
			for (MessagesIcon icon : MessagesIcon.values())
			{
				if (icon.getCode() == c)
					return icon;
			}

			return null;
		}
	}

	public enum ConnectionIcon
	{
		CONNECTION_NO_ICON(0),
		CONNECTION_YES(1);

		private int code;
		private ConnectionIcon(int c) { code = c; }
		int getCode() { return code; }

		static ConnectionIcon fromCode(int c)
		{
			for (ConnectionIcon icon : ConnectionIcon.values())
			{
				if (icon.getCode() == c)
					return icon;
			}

			return null;
		}
	}

	//OUT
	public enum EventType
	{
		/**
		 * The constructor discards its argument, so these constants carry no numeric code;
		 * findEvent tells them apart by identity.
		 */
		OUT(0),
		MOTOR(1),
		EVPROG(2),
		SMOKEGEN(3);

		private EventType(int c) { }
	}

	public enum OutputEnable
	{
		OUT_ENABLE_NO(0),
		OUT_ENABLE_YES(1);

		private int code;
		private OutputEnable(int c) { code = c; }
		int getCode() { return code; }

		/**
		 * A value with no matching code returns null, and setOutputEnable stores that null as is.
		 */
		static OutputEnable fromCode(int c)
		{
			for (OutputEnable outputEnable : OutputEnable.values())
			{
				if (outputEnable.getCode() == c)
					return outputEnable;
			}

			return null;
		}
	}

	public enum OutputState
	{
		OUT_OFF(0),
		OUT_ON(1);

		private int code;
		private OutputState(int c) { code = c; }
		int getCode() { return code; }

		static OutputState fromCode(int c)
		{
			for (OutputState state : OutputState.values())
			{
				if (state.getCode() == c)
					return state;
			}

			return null;
		}
	}

	/**
	 * One object per index and type. Fields that the creating setter does not touch stay null or
	 * false. For example, setOutputName(2, "x") on a new index leaves outputEnable and outputState
	 * null.
	 */
	public class PanelEvent
	{
		EventType eventType;
		OutputEnable outputEnable;
		OutputState outputState;
		String text;
		int index;
		boolean active;
	}

	/**
	 * Linear scan that returns the first event whose index and type both match, or null when none
	 * does. The cost grows with the number of stored events. The == test on eventType is valid
	 * because enum constants are singletons.
	 */
	public PanelEvent findEvent(int i, EventType eventType)
	{
		for (int e = 0; e < events.size(); e++)
		{
			if ((i == events.get(e).index) && (eventType == events.get(e).eventType))
				return events.get(e);
		}

		return null;
	}
	
	/**
	 * Each slot is a new LogEntry, so entries obtained earlier from the list are not changed by
	 * the reset. date, time, user and description stay null in every slot.
	 */
	public void resetLog()
	{
		logEntries.clear();
		logWrapped = false;
		logIndex = 0;
		for (int i = 0; i < 200; i ++)
		{
			LogEntry entry = new LogEntry();
			entry.eventFlags = 0;
			entry.eventCode = -1;
			logEntries.add(entry);
		}
	}

	/**
	 * If the event is absent, it is created and added; otherwise only its text is replaced, so
	 * calling twice with the same index leaves one EVPROG entry.
	 */
	public void setProgramEvent(int i, String text)
	{
		PanelEvent event;
		event = findEvent(i, EventType.EVPROG);
		if (event == null)
		{
			event = new PanelEvent();
			event.text = text;
			event.index = i;
			event.eventType = EventType.EVPROG;
			events.add(event);
		}
		else
			event.text = text;
	}

	/**
	 * Same create-or-update pattern as setProgramEvent, using the SMOKEGEN type.
	 */
	public void setSmokeGenEvent(int i, String text)
	{
		PanelEvent event;
		event = findEvent(i, EventType.SMOKEGEN);
		if (event == null)
		{
			event = new PanelEvent();
			event.text = text;
			event.index = i;
			event.eventType = EventType.SMOKEGEN;
			events.add(event);
		}
		else
			event.text = text;
	}

	/**
	 * Same create-or-update pattern, using the MOTOR type.
	 */
	public void setMotorEvent(int i, String text)
	{
		PanelEvent event;
		event = findEvent(i, EventType.MOTOR);
		if (event == null)
		{
			event = new PanelEvent();
			event.text = text;
			event.index = i;
			event.eventType = EventType.MOTOR;
			events.add(event);
		}
		else
			event.text = text;
	}

	/**
	 * Both branches store OutputEnable.fromCode(value). For example, value 1 gives OUT_ENABLE_YES
	 * and value 5 gives null.
	 */
	public void setOutputEnable(int i, int value)
	{
		PanelEvent event;
		event = findEvent(i, EventType.OUT);
		if (event == null)
		{
			event = new PanelEvent();
			event.outputEnable = OutputEnable.fromCode(value);
			event.index = i;
			event.eventType = EventType.OUT;
			events.add(event);
		}
		else
			event.outputEnable = OutputEnable.fromCode(value);
	}

	/**
	 * Shares its entry with setOutputEnable and setOutputState, because all three look up
	 * EventType.OUT for the same index.
	 */
	public void setOutputName(int i, String text)
	{
		PanelEvent event;
		event = findEvent(i, EventType.OUT);
		if (event == null)
		{
			event = new PanelEvent();
			event.text = text;
			event.index = i;
			event.eventType = EventType.OUT;
			events.add(event);
		}
		else
			event.text = text;
	}

	/**
	 * For example, setOutputState(2, 1) followed by setOutputName(2, "x") leaves a single OUT
	 * entry with state OUT_ON and text "x".
	 */
	public void setOutputState(int i, int value)
	{
		PanelEvent event;
		event = findEvent(i, EventType.OUT);
		if (event == null)
		{
			event = new PanelEvent();
			event.outputState = OutputState.fromCode(value);
			event.index = i;
			event.eventType = EventType.OUT;
			events.add(event);
		}
		else
			event.outputState = OutputState.fromCode(value);
	}

	public enum RemoteAccessView
	{
		USER_ACC_REM_VIEW_NO(0),
		USER_ACC_REM_VIEW_YES(1);

		private int code;
		private RemoteAccessView(int c) { code = c; }
		int getCode() { return code; }

		/**
		 * Linear scan over values(); any code other than 0 or 1 returns null.
		 */
		static RemoteAccessView fromCode(int c)
		{
			for (RemoteAccessView view : RemoteAccessView.values())
			{
				if (view.getCode() == c)
					return view;
			}

			return null;
		}
	}

	public enum CodeTastEnableView
	{
		USER_COD_TAST_ENABLE_VIEW_NO(0),
		USER_COD_TAST_ENABLE_VIEW_YES(1);

		private int code;
		private CodeTastEnableView(int c) { code = c; }
		int getCode() { return code; }

		static CodeTastEnableView fromCode(int c)
		{
			for (CodeTastEnableView codeTast : CodeTastEnableView.values())
			{
				if (codeTast.getCode() == c)
					return codeTast;
			}

			return null;
		}
	}

	public enum RadioComView
	{
		USER_RADIOCOM_VIEW_NO(0),
		USER_RADIOCOM_VIEW_YES(1);

		/**
		 * The argument is discarded and there is no fromCode; setRemoteControlEnable sets this
		 * field directly.
		 */
		private RadioComView(int c) { }
	}

	public enum TagView
	{
		USER_TAG_VIEW_NO(0),
		USER_TAG_VIEW_YES(1);

		/**
		 * The argument is discarded and there is no fromCode; setTagRegistered sets this field
		 * directly.
		 */
		private TagView(int c) { }
	}

	public enum TagRegistered
	{
		USER_TAG_REGISTERED_NO(0),
		USER_TAG_REGISTERED_YES(1);

		private int code;
		private TagRegistered(int c) { code = c; }
		int getCode() { return code; }

		static TagRegistered fromCode(int c)
		{
			for (TagRegistered registered : TagRegistered.values())
			{
				if (registered.getCode() == c)
					return registered;
			}

			return null;
		}
	}

	public enum RemoteControlEnable
	{
		USER_RC_ENABLE_NO(0),
		USER_RC_ENABLE_YES(1);

		private int code;
		private RemoteControlEnable(int c) { code = c; }
		int getCode() { return code; }

		static RemoteControlEnable fromCode(int c)
		{
			for (RemoteControlEnable enable : RemoteControlEnable.values())
			{
				if (enable.getCode() == c)
					return enable;
			}

			return null;
		}
	}

	public enum UserEnable
	{
		USER_ENABLE_NO(0),
		USER_ENABLE_YES(1);

		private int code;
		private UserEnable(int c) { code = c; }
		int getCode() { return code; }

		static UserEnable fromCode(int c)
		{
			for (UserEnable enable : UserEnable.values())
			{
				if (enable.getCode() == c)
					return enable;
			}

			return null;
		}
	}

	/**
	 * The four view fields default to their NO constants. name, enableState, remoteControlEnable
	 * and tagRegistered stay null and slot stays 0 until a setter assigns them.
	 */
	public class UserSettings
	{
		String name;
		UserEnable enableState;
		RemoteControlEnable remoteControlEnable;
		TagRegistered tagRegistered;
		CodeTastEnableView codeTastEnableView = CodeTastEnableView.USER_COD_TAST_ENABLE_VIEW_NO;
		TagView tagView = TagView.USER_TAG_VIEW_NO;
		RadioComView radioComView = RadioComView.USER_RADIOCOM_VIEW_NO;
		RemoteAccessView remoteAccessView = RemoteAccessView.USER_ACC_REM_VIEW_NO;
		int slot;
	}

	/**
	 * The setters from here on share one pattern: get the entry or create a new one, assign one
	 * field, then put it back. The put is needed to store a newly created entry. The key i is an
	 * autoboxed int, so it is never null, which Hashtable requires.
	 */
	public void setRemoteAccessView(int i, RemoteAccessView remoteAccessView)
	{
		UserSettings user;
		user = userSettings.get(i);
		if (user == null)
		{
			user = new UserSettings();
		}
		user.remoteAccessView = remoteAccessView;
		userSettings.put(i, user);
	}

	public void setCodeTastEnableView(int i, CodeTastEnableView codeTastEnableView)
	{
		UserSettings user;
		user = userSettings.get(i);
		if (user == null)
		{
			user = new UserSettings();
		}
		user.codeTastEnableView = codeTastEnableView;
		userSettings.put(i, user);
	}

	/**
	 * A null username is stored as given; only the key must be non-null.
	 */
	public void setUserName(int i, String username)
	{
		UserSettings user;
		user = userSettings.get(i);
		if (user == null)
		{
			user = new UserSettings();
		}
		user.name = username;
		userSettings.put(i, user);
	}

	/**
	 * slot is a plain int; any value, including negatives, is stored without checks.
	 */
	public void setUserSlot(int i, int slot)
	{
		UserSettings user;
		user = userSettings.get(i);
		if (user == null)
		{
			user = new UserSettings();
		}
		user.slot = slot;
		userSettings.put(i, user);
	}

	/**
	 * As a side effect, sets radioComView to YES whatever argument is passed, even null.
	 */
	public void setRemoteControlEnable(int i, RemoteControlEnable remoteControlEnable)
	{
		UserSettings user;
		user = userSettings.get(i);
		if (user == null)
		{
			user = new UserSettings();
		}
		user.radioComView = RadioComView.USER_RADIOCOM_VIEW_YES;
		user.remoteControlEnable = remoteControlEnable;
		userSettings.put(i, user);
	}
	
	/**
	 * The argument is stored unchecked, so null leaves enableState null.
	 */
	public void setUserEnable(int i, UserEnable enableState)
	{
		UserSettings user;
		user = userSettings.get(i);
		if (user == null)
		{
			user = new UserSettings();
		}
		user.enableState = enableState;
		userSettings.put(i, user);
	}

	/**
	 * As a side effect, sets tagView to YES whatever value tagRegistered has.
	 */
	public void setTagRegistered(int i, TagRegistered tagRegistered)
	{
		UserSettings user;
		user = userSettings.get(i);
		if (user == null)
		{
			user = new UserSettings();
		}
		user.tagRegistered = tagRegistered;
		user.tagView = TagView.USER_TAG_VIEW_YES;
		userSettings.put(i, user);
	}

	//LOG
	class LogEntry
	{
		/**
		 * resetLog sets eventCode to -1 and eventFlags to 0 in each new slot; the String fields
		 * stay null.
		 */
		public int eventCode;
		public int eventFlags;
		public String date;
		public String time;
		public String user;
		public String description;
	}

}
