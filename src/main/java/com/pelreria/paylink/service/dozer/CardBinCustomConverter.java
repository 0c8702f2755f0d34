/*
 * Converts in both directions between a flat list of card BIN range entities and a map of range
 * DTOs grouped by range type name. Dozer supplies its Mapper through setMapper, and both
 * conversions hand the mapping of each element to that mapper. The mapper must therefore be set
 * before either conversion runs. convertTo maps each entity and files it under its type's name,
 * and convertFrom maps every DTO in the map back into one list.
 */
package com.pelreria.paylink.service.dozer;

import com.pelreria.paylink.persist.entity.CardbinRangeEntity;
import com.pelreria.paylink.service.dto.CardBinRangeDTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dozer.DozerConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardBinCustomConverter extends DozerConverter<List, Map> implements MapperAware {
	
	private final Logger LOG = LoggerFactory
			.getLogger(CardBinCustomConverter.class);
	
	private Mapper mapper;
	
	public CardBinCustomConverter() {
		super(List.class, Map.class);
	}
	
	@Override
	public void setMapper(Mapper mapper) {
		
		this.mapper = mapper;
	}
	
	@Override
	public Map<String, List<CardBinRangeDTO>> convertTo(List source, Map destination) {
		// LinkedHashMap keeps keys in the order each range type is first met, e.g. ranges typed A,
		// B, A give keys A then B, with A's list holding the first and third ranges.
		Map<String, List<CardBinRangeDTO>> cardBinRangeMap = new LinkedHashMap<String, List<CardBinRangeDTO>>();
		// A null source list gives back an empty map rather than null.
		if (source == null)
			return cardBinRangeMap;
		for (Object object : source) {
			CardbinRangeEntity cardbinRangeEntity = (CardbinRangeEntity) object;
			CardBinRangeDTO cardBinRangeDTO = mapper.map(cardbinRangeEntity, CardBinRangeDTO.class);
			
			// The grouping key is taken from the nested range type of the already mapped DTO, not
			// from the entity itself.
			String rangeType = cardBinRangeDTO.getCardbinRangeType().getRangeType();
			List<CardBinRangeDTO> ranges = cardBinRangeMap.get(rangeType);
			
			if (ranges == null) {
				ranges = new ArrayList<CardBinRangeDTO>();
				cardBinRangeMap.put(rangeType, ranges);
				LOG.debug("Map does not have key {}. Created a new list as value ", rangeType);
			}
			ranges.add(cardBinRangeDTO);
			LOG.debug("Added range to list in Map for {}.", rangeType);
		}
		return cardBinRangeMap;
	}
	
	@Override
	public List<CardbinRangeEntity> convertFrom(Map source, List destination) {
		List<CardbinRangeEntity> originalToMapped = new ArrayList<>();
		
		// Output order follows the map's key order, then each type's list order, so a map built by
		// convertTo round-trips in its grouped order.
		for (Object object : source.values()) {
			List<CardBinRangeDTO> rangeInfoList = (List<CardBinRangeDTO>) object;
			for (CardBinRangeDTO cardBinRangeInfo : rangeInfoList) {
				CardbinRangeEntity mappedItem = mapper.map(cardBinRangeInfo, CardbinRangeEntity.class);
				originalToMapped.add(mappedItem);
			}
		}
		return originalToMapped;
	}
	
}
