/*
 * Row model for the worksite list. An object is either a section header, whose title the adapter
 * shows, or a worksite entry with id, title, subtitle, driving-ban flag, status and phase. All
 * fields are set only by the constructor, and sequence and details have no getter.
 */
package fi.dorvolix.silvalogis.worksites;

public class Worksite {
	private boolean section;

	private String worksiteId;
	private Integer sequence;
	private String title;
	private String details;
	private String subtitle;
	private String status;
	private String phase;
	private boolean drivingBan;

	public Worksite(boolean section, Integer sequence, String worksiteId, String title, String subtitle, String details, boolean drivingBan, String status, String phase) {
		this.section = section;
		this.sequence = sequence;
		this.worksiteId = worksiteId;
		this.details = details;
		this.subtitle = subtitle;
		this.title = title;
		this.drivingBan = drivingBan;
		this.status = status;
		this.phase = phase;
	}

	public boolean isSection() {
		return section;
	}

	public String getWorksiteId() {
		return worksiteId;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public boolean isDrivingBan() {
		return drivingBan;
	}

	public String getStatus() {
		return status;
	}

	public String getPhase() {
		return phase;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Worksite) {
			return ((Worksite)o).worksiteId.equals(worksiteId) && ((Worksite)o).sequence.equals(sequence);
		}
		return false;
	}
}
