/*
 * Holds a review's title, star count, date and text through plain getters and setters. The date
 * stays a string, and stars gets no range check.
 */
package au.com.rallaNo.entity;

/**
 * One review of a deal.
 */
public class ReviewInfo {

	private String title;
	private int stars;
	private String reviewDate;
	private String reviewText;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getStars() {
		return stars;
	}

	public void setStars(int stars) {
		this.stars = stars;
	}

	public String getReviewDate() {
		return reviewDate;
	}

	public void setReviewDate(String reviewDate) {
		this.reviewDate = reviewDate;
	}

	public String getReviewText() {
		return reviewText;
	}

	public void setReviewText(String reviewText) {
		this.reviewText = reviewText;
	}
}
