/*
 * Client-side state of one examine board: identity, owner, visibility, position and annotations,
 * results and the student and observer name lists. The constructor sets only the basic fields and
 * leaves the rest null until the setters or update() fill them. update() merges another board with
 * the same id, copying only fields that are non-null there, except limited, which is always
 * recomputed. The student and observer sets are created on first add, and the getters hand out
 * copies so callers cannot change them.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.ExamineBoard;
import com.dorvolio.live.client.User;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * ExamineBoard implementation
 */
public class ExamineBoardImpl implements ExamineBoard {

    /**
     * Used by equals, hashCode and update without a null check, so it must be non-null for those
     * calls.
     */
    private Long id;
    private String title;
    private User owner;
    private Boolean isPrivate;
    private Boolean presented;
    /**
     * May stay null; isInvited turns null into false.
     */
    private Boolean invited;
    private Integer requiredMembershipLevel;
    private String initPos;
    private String moves;
    private Integer currentPly;
    private String squares;
    private String arrows;
    private String pgn;
    private Boolean rulesEnabled;
    private Boolean resetAllowedForStudents;
    private Boolean flipped;
    private Long totalMembersCount;
    private Boolean limited;
    /**
     * The list reference is stored and returned as is, without copying.
     */
    private List<String> results;
    /**
     * Stay null until the first add or a non-null update; insertion order is kept and duplicate
     * names are stored once.
     */
    private LinkedHashSet<String> students;
    private LinkedHashSet<String> observers;

    /**
     * Fields not passed here, such as moves, pgn, students and observers, start as null.
     */
    public ExamineBoardImpl(Long id, String title, User owner, Boolean isPrivate, Boolean presented, Integer requiredMembershipLevel) {
        this.id = id;
        this.title = title;
        this.owner = owner;
        this.isPrivate = isPrivate;
        this.presented = presented;
        this.requiredMembershipLevel = requiredMembershipLevel;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public Boolean isPrivate() {
        return isPrivate;
    }

    public Boolean isPresented() {
        return presented;
    }

    public void setPresented(Boolean presented) {
        this.presented = presented;
    }

    /**
     * Unlike the other Boolean getters, this one never returns null: both null and false give
     * false.
     */
    public Boolean isInvited() {
        return invited != null && invited;
    }

    public void setInvited(Boolean invited) {
        this.invited = invited;
    }

    public Integer getRequiredMembershipLevel() {
        return requiredMembershipLevel;
    }

    public void setRequiredMembershipLevel(Integer requiredMembershipLevel) {
        this.requiredMembershipLevel = requiredMembershipLevel;
    }

    public String getInitPos() {
        return initPos;
    }

    public void setInitPos(String initPos) {
        this.initPos = initPos;
    }

    public String getMoves() {
        return moves;
    }

    public void setMoves(String moves) {
        this.moves = moves;
    }

    public Integer getCurrentPly() {
        return currentPly;
    }

    public void setCurrentPly(Integer currentPly) {
        this.currentPly = currentPly;
    }

    public String getSquares() {
        return squares;
    }

    public void setSquares(String squares) {
        this.squares = squares;
    }

    public String getArrows() {
        return arrows;
    }

    public void setArrows(String arrows) {
        this.arrows = arrows;
    }

    public String getPgn() {
        return pgn;
    }

    public void setPgn(String pgn) {
        this.pgn = pgn;
    }

    public Boolean isRulesEnabled() {
        return rulesEnabled;
    }

    public void setRulesEnabled(Boolean rulesEnabled) {
        this.rulesEnabled = rulesEnabled;
    }

    public Boolean isResetAllowedForStudents() {
        return resetAllowedForStudents;
    }

    public void setResetAllowedForStudents(Boolean resetAllowedForStudents) {
        this.resetAllowedForStudents = resetAllowedForStudents;
    }

    public Boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(Boolean flipped) {
        this.flipped = flipped;
    }

    public Long getTotalMembersCount() {
        return totalMembersCount;
    }

    public void setTotalMembersCount(Long totalMembersCount) {
        this.totalMembersCount = totalMembersCount;
    }

    public Boolean isLimited() {
        return limited;
    }

    public void setLimited(Boolean limited) {
        this.limited = limited;
    }

    public List<String> getResults() {
        return results;
    }

    public void setResults(List<String> results) {
        this.results = results;
    }

    /**
     * Returns a new set each call, so changing it does not affect the board; returns null when no
     * student has been added.
     */
    public Set<String> getStudents() {
        return students != null ? new LinkedHashSet<String>(students) : null;
    }

    /**
     * Adding a name already present leaves the set and its order unchanged.
     */
    public void addStudent(String username) {
        if (students == null) {
            students = new LinkedHashSet<>();
        }
        students.add(username);
    }

    /**
     * Does nothing when no student has been added yet.
     */
    public void removeStudent(String username) {
        if (students != null) {
            students.remove(username);
        }
    }

    /**
     * Same copy-on-read rule as getStudents.
     */
    public Set<String> getObservers() {
        return observers != null ? new LinkedHashSet<String>(observers) : null;
    }

    public void addObserver(String username) {
        if (observers == null) {
            observers = new LinkedHashSet<String>();
        }
        observers.add(username);
    }

    /**
     * Does nothing when no observer has been added yet.
     */
    public void removeObserver(String username) {
        if (observers != null) {
            observers.remove(username);
        }
    }

    /**
     * A board with a different id is ignored without error. Each field is overwritten only when
     * the source value is non-null, so a partial update leaves the other fields as they are.
     */
    public void update(ExamineBoard board) {
        if (id.equals(board.getId())) {
            if (board.getTitle() != null) {
                title = board.getTitle();
            }
            if (board.getOwner() != null) {
                owner = board.getOwner();
            }
            if (board.isPrivate() != null) {
                isPrivate = board.isPrivate();
            }
            if (board.isPresented() != null) {
                presented = board.isPresented();
            }
            // When the source is an ExamineBoardImpl, isInvited never returns null, so invited is
            // always copied from it.
            if (board.isInvited() != null) {
                invited = board.isInvited();
            }
            if (board.getRequiredMembershipLevel() != null) {
                requiredMembershipLevel = board.getRequiredMembershipLevel();
            }
            if (board.getInitPos() != null) {
                initPos = board.getInitPos();
            }
            if (board.getMoves() != null) {
                moves = board.getMoves();
            }
            if (board.getCurrentPly() != null) {
                currentPly = board.getCurrentPly();
            }
            if (board.getSquares() != null) {
                squares = board.getSquares();
            }
            if (board.getArrows() != null) {
                arrows = board.getArrows();
            }
            if (board.getPgn() != null) {
                pgn = board.getPgn();
            }
            if (board.isRulesEnabled() != null) {
                rulesEnabled = board.isRulesEnabled();
            }
            if (board.isResetAllowedForStudents() != null) {
                resetAllowedForStudents = board.isResetAllowedForStudents();
            }
            if (board.isFlipped() != null) {
                flipped = board.isFlipped();
            }
            if (board.getResults() != null) {
                results = board.getResults();
            }
            // The source's sets are copied into new LinkedHashSets, so later changes to either
            // board do not affect the other.
            if (board.getStudents() != null) {
                students = new LinkedHashSet<String>(board.getStudents());
            }
            if (board.getObservers() != null) {
                observers = new LinkedHashSet<String>(board.getObservers());
            }
            if (board.getTotalMembersCount() != null) {
                totalMembersCount = board.getTotalMembersCount();
            }
            // Unlike the other fields, limited is always set; a source with null or false makes it
            // false.
            limited = board.isLimited() != null && board.isLimited();
        }
    }

    /**
     * Boards with the same id are equal whatever their other state.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExamineBoardImpl that = (ExamineBoardImpl) o;
        return id.equals(that.id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Prints only the owner's username, wraps string fields in quotes, and prints a null string
     * field as null.
     */
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", title=" + (title != null ? "\"" + title + "\"" : null) +
                ", owner=" + (owner != null ? owner.getUsername() : null) +
                ", private=" + isPrivate +
                ", presented=" + presented +
                ", invited=" + invited +
                ", requiredMembershipLevel=" + requiredMembershipLevel +
                ", initPos=" + (initPos != null ? "\"" + initPos + "\"" : null) +
                ", moves=" + (moves != null ? "\"" + moves + "\"" : null) +
                ", currentPly=" + currentPly +
                ", squares=" + (squares != null ? "\"" + squares + "\"" : null) +
                ", arrows=" + (arrows != null ? "\"" + arrows + "\"" : null) +
                ", pgn=" + (pgn != null ? "\"" + pgn + "\"" : null) +
                ", rulesEnabled=" + rulesEnabled +
                ", resetAllowedForStudents=" + resetAllowedForStudents +
                ", flipped=" + flipped +
                ", totalMembersCount=" + totalMembersCount +
                ", limited=" + limited +
                ", results=" + results +
                ", students=" + students +
                ", observers=" + observers +
                '}';
    }
}
