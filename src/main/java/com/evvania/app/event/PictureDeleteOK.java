/*
 * Wraps a single Delete entity, and Lombok @Data generates accessors, equals, hashCode and
 * toString from it.
 */
package com.evvania.app.event;

import com.evvania.app.entity.Delete;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Getter
@Setter
public class PictureDeleteOK {
	public Delete delete;

	public PictureDeleteOK(Delete delete) {
		this.delete = delete;
	}
}
