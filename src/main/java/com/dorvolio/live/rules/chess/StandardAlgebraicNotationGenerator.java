/*
 * Turns a GameMove into short algebraic text: castling becomes O-O or O-O-O, and a pawn or
 * promotion move becomes the target square, with a file-and-x prefix when the file changes and an
 * =X suffix for the promoted piece. Any other piece becomes its uppercase type id, an optional
 * disambiguator, an x on capture, and then the target square. To find the disambiguator, the code
 * collects the mover's same-colour, same-type twins from gameSetup and asks gameRules whether each
 * could legally reach the same square. It then picks the shortest text (file, rank or full square)
 * that tells the mover apart from them.
 */
package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.Area;
import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameRules;
import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.rules.MoveNotationGenerator;
import com.dorvolio.live.rules.Piece;

import java.util.Collection;
import java.util.LinkedList;

public final class StandardAlgebraicNotationGenerator implements MoveNotationGenerator {
    private final GameSetup gameSetup;
    private final GameRules gameRules;

    public StandardAlgebraicNotationGenerator(final GameSetup gameSetup, final GameRules gameRules) {
        this.gameSetup = gameSetup;
        this.gameRules = gameRules;
    }

    @Override
    public String getMoveNotation(GameMove move) {
        StringBuilder moveText = new StringBuilder();

        Piece piece = move.getPiece();
        Piece.Type pieceType = piece.getType();
        int pieceColor = piece.getColor();

        String fromAreaId = move.getFromArea().getId();
        String toAreaId = move.getToArea().getId();

        // A capture is any move whose target area holds a piece before the move; this flag is used
        // only for non-pawn pieces.
        boolean capture = move.getToArea().getPieces().size() > 0;

        // Null and empty additional info both become "", so later code can test for it by length
        // alone.
        String additionalInfo = move.getAdditionalInfo() != null && move.getAdditionalInfo().length() > 0
            ? move.getAdditionalInfo() : "";

        // Calculate disambiguity text
        String disambiguityText = null;
        // Twins are pieces with the same colour and type, other than the mover itself; pieces with
        // no area are left out, since they have no square to move from.
        Collection<Piece> ambiPieces = new LinkedList<Piece>();
        for (Piece p : gameSetup.getPieces()) {
            if (p.getColor() == pieceColor &&
                p.getType().equals(pieceType) &&
                !p.equals(piece) && p.getArea() != null) {
                ambiPieces.add(p);
            }
        }
        if (ambiPieces.size() > 0) {
            Collection<Area> fromAreas = new LinkedList<Area>();
            for (Piece p : ambiPieces) {
                // Each twin is tried as a hypothetical move to the same target with no additional
                // info, against the current setup.
                GameMove m = new GameMove(p, p.getArea(), move.getToArea(), null);
                if (gameRules.isMoveLegal(m, gameSetup)) {
                    fromAreas.add(p.getArea());
                }
            }
            // Twins that cannot legally reach the target are dropped, so with none left the
            // disambiguator stays null and nothing is added.
            if (fromAreas.size() > 0) {
                // Try using only file as disambiguity text
                if (disambiguityText == null) {
                    boolean allDiffer = true;
                    for (Area a : fromAreas) {
                        // The file is the first character of an area id. Example: knights on b1
                        // and f3 both reaching d2 have different files, so the text is "Nbd2".
                        if (a.getId().charAt(0) == fromAreaId.charAt(0)) {
                            allDiffer = false;
                            break;
                        }
                    }
                    if (allDiffer) {
                        disambiguityText = "" + fromAreaId.charAt(0);
                    }
                }

                // Try using only rank as disambiguity text
                if (disambiguityText == null) {
                    boolean allDiffer = true;
                    for (Area a : fromAreas) {
                        // The rank is the second character. Example: rooks on a1 and a5 both
                        // reaching a3 share file 'a' but differ in rank, so the text is "R1a3".
                        if (a.getId().charAt(1) == fromAreaId.charAt(1)) {
                            allDiffer = false;
                            break;
                        }
                    }
                    if (allDiffer) {
                        disambiguityText = "" + fromAreaId.charAt(1);
                    }
                }

                // If can't disambiguate, then set disambiguation text to full from area id
                if (disambiguityText == null) {
                    // If a twin shares the mover's file and another twin shares its rank, only the
                    // full square id can tell them apart.
                    disambiguityText = fromAreaId;
                }
            }
        }

        // Castling check
        boolean shortCastle = false;
        boolean longCastle = false;
        // Castling is recognised only by a king moving from e1 or e8 to the g or c file on the
        // back rank; the rook's move is not inspected.
        if (pieceType.equals(Chess.KING) && (fromAreaId.equals("e1") || fromAreaId.equals("e8"))) {
            if (toAreaId.equals("g1") || toAreaId.equals("g8")) {
                shortCastle = true;
            }
            if (toAreaId.equals("c1") || toAreaId.equals("c8")) {
                longCastle = true;
            }
        }

        if (shortCastle) {
            moveText.append("O-O");
        } else if (longCastle) {
            moveText.append("O-O-O");
        } else {
            // Any move that carries additional info goes through the pawn path, whatever its piece
            // type; in this path the capture flag and the disambiguator are not used.
            if (pieceType.equals(Chess.PAWN) || additionalInfo.length() > 0) {
                // A pawn reaching rank 1 or 8 with no promotion given is shown as promoting to a
                // queen, e.g. e7 to e8 gives "e8=Q".
                if (additionalInfo.length() == 0 && (toAreaId.charAt(1) == '1' || toAreaId.charAt(1) == '8')) {
                    additionalInfo = "q";
                }
                // A pawn that changes file must be capturing, so the source file and x are
                // prefixed, e.g. d4 to e5 gives "dxe5".
                if (fromAreaId.charAt(0) != toAreaId.charAt(0)) {
                    moveText.append(fromAreaId.charAt(0)).append("x");
                }
            } else {
                // The piece letter is the type id in upper case.
                moveText.append(pieceType.getTypeId().toUpperCase());
                if (disambiguityText != null) {
                    moveText.append(disambiguityText);
                }
                if (capture) {
                    moveText.append("x");
                }
            }
            moveText.append(toAreaId);
            // The promotion suffix is the additional info in upper case, e.g. "n" gives "=N".
            if (additionalInfo.length() > 0) {
                moveText.append("=").append(additionalInfo.toUpperCase());
            }
        }

        return moveText.toString();
    }
}
