package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Expiry of a PAN or token. The month is two digits; the year is read as either two or four
 * digits by the track 2 builder.
 */
@Setter
@Getter
@NoArgsConstructor
public class ExpirationDate {
    @SerializedName("month")
    private String month;
    @SerializedName("year")
    private String year;
}
